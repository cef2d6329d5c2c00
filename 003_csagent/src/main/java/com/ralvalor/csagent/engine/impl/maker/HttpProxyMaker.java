package com.ralvalor.csagent.engine.impl.maker;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.ConnectionMaker;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.impl.backend.HttpProxyBackendConnection;

import io.netty.channel.Channel;

/**
 * http代理类型的创建类
 */
public class HttpProxyMaker implements ConnectionMaker {
    @Override
    public Integer agentType() {
        // Code 3 is this maker's connection type; the five makers return 1 to 5, one code each.
        return AgentType.HttpProxy;
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // Same backend class as the URL forwarding maker; the constructor takes sourceId before
        // channel.
        return new HttpProxyBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }
}
