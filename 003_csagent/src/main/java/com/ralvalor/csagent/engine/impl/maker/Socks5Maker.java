package com.ralvalor.csagent.engine.impl.maker;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.ConnectionMaker;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.impl.backend.TcpForwardBackendConnection;

import io.netty.channel.Channel;

/**
 * Socks5代理的创建类
 */
public class Socks5Maker implements ConnectionMaker {
    @Override
    public Integer agentType() {
        // Code 4 is this maker's connection type; the TCP forwarding maker returns 1.
        return AgentType.Socks;
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // Socks5 reuses the plain TCP forwarding backend; the constructor takes sourceId before
        // channel.
        return new TcpForwardBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }
}
