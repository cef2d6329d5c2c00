package com.ralvalor.csagent.engine.impl.maker;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.ConnectionMaker;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.impl.backend.UdpForwardBackendConnection;

import io.netty.channel.Channel;

/**
 * Udp创建类
 */
public class UdpForwardMaker implements ConnectionMaker {

    @Override
    public Integer agentType() {
        // Code 5 is this maker's connection type; the other makers return 1 to 4.
        return AgentType.UdpForward;
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // Only this maker builds a UDP backend; the constructor takes sourceId before channel.
        return new UdpForwardBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }
}
