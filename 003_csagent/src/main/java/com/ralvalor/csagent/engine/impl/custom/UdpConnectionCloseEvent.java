package com.ralvalor.csagent.engine.impl.custom;

/**
 * udp 连接关闭事件
 *
 */
public class UdpConnectionCloseEvent {

    private final String connectionId;

    public UdpConnectionCloseEvent(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }

}
