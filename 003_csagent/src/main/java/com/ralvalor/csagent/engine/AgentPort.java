package com.ralvalor.csagent.engine;

/**
 * 监听端口：协议加端口号，作为监听表的key
 */
public class AgentPort {

    public enum Protocol {
        TCP, UDP
    }

    private final Protocol protocol;
    private final int port;

    public AgentPort(Protocol protocol, int port) {
        this.protocol = protocol;
        this.port = port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentPort)) {
            return false;
        }
        AgentPort other = (AgentPort) o;
        return port == other.port && protocol == other.protocol;
    }

    @Override
    public int hashCode() {
        return 31 * protocol.hashCode() + port;
    }

    @Override
    public String toString() {
        return protocol + ":" + port;
    }
}
