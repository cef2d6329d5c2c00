package com.ralvalor.csagent.engine.impl.maker;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.ConnectionMaker;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.impl.backend.HttpProxyBackendConnection;

import io.netty.channel.Channel;

/**
 * URL转发创建类
 */
public class URLForwardMaker implements ConnectionMaker {
    @Override
    public Integer agentType() {
        // Code 2 is this maker's connection type; the HTTP proxy maker returns 3.
        return AgentType.URLForward;
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // URL forwarding reuses the HTTP proxy backend; the constructor takes sourceId before
        // channel.
        return new HttpProxyBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }
}
