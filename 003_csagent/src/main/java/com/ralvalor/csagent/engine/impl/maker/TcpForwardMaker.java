package com.ralvalor.csagent.engine.impl.maker;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.ConnectionMaker;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.impl.backend.TcpForwardBackendConnection;

import io.netty.channel.Channel;

/**
 * TCP转发的创建类
 */
public class TcpForwardMaker implements ConnectionMaker {
    @Override
    public Integer agentType() {
        // Code 1 is this maker's connection type; the Socks5 maker returns 4.
        return AgentType.TcpForward;
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // Same backend class as the Socks5 maker; the constructor takes sourceId before channel.
        return new TcpForwardBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }
}
