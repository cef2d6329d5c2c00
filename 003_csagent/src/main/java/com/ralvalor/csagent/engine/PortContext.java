/*
 * Binds one AgentPort through the TCP or UDP bootstrap that matches its protocol, keeps the
 * resulting channel, and tracks the Agent services sharing that port. bind must run before unbind,
 * which closes the stored channel.
 */
package com.ralvalor.csagent.engine;

import com.google.common.collect.Lists;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortContext {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final AgentPort port;
    private final int agentType;
    /* 绑定结果 */
    private Channel bindChannel;
    /* 绑定的服务列表 */
    private List<Agent> agents = Lists.newArrayList();


    public PortContext(AgentPort port, int agentType) {
        super();
        this.port = port;
        this.agentType = agentType;
    }

    /* 应用类型 */
    public int getAgentType() {
        return agentType;
    }

    public void addAgentService(Agent agentService) {
        agents.add(agentService);
    }

    public Agent firstAgent() {
        // Throws IndexOutOfBoundsException when no service is registered; check hasAgentService
        // first.
        return agents.get(0);
    }

    public List<Agent> getAgents() {
        return agents;
    }

    /**
     * 此端口
     *
     * @return
     */
    public AgentPort getPort() {
        return port;
    }

    /**
     * 绑定端口
     */
    public void bind(ServerBootstrap tcpBootstrap, Bootstrap udpBootstrap) {
        bindChannel = doBind(tcpBootstrap, udpBootstrap);
    }

    protected Channel doBind(ServerBootstrap tcpBootstrap, Bootstrap udpBootstrap) {
        // Any protocol other than TCP is bound with the UDP bootstrap.
        if (AgentPort.Protocol.TCP == port.getProtocol()) {
            // syncUninterruptibly blocks until the bind finishes and rethrows its failure, such as
            // a port already in use.
            return tcpBootstrap.bind(port.getPort()).syncUninterruptibly().channel();
        } else {
            return udpBootstrap.bind(port.getPort()).syncUninterruptibly().channel();
        }
    }

    public boolean hasAgentService() {
        return !agents.isEmpty();
    }

    public void removeAgentService(Agent agentService) {
        // Removes only the first equal entry if the same service was added twice.
        agents.remove(agentService);
    }

    public void unbind() {
        bindChannel.close().syncUninterruptibly();
    }

}
