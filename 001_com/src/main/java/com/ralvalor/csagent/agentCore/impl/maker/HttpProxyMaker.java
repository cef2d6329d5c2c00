/*
 * Supplies the connection objects for agent type AgentType.HttpProxy. makeFrontend wraps a Netty
 * channel in an HttpProxyFrontendConnection under a newly generated id. makeBackend wraps a
 * channel in an HttpProxyBackendConnection that keeps the caller's sourceId and the routeLocal
 * flag instead of generating an id.
 */
package com.ralvalor.csagent.agentCore.impl.maker;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.ConnectionMaker;
import com.ralvalor.csagent.agentCore.PortContext;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.impl.backend.HttpProxyBackendConnection;
import com.ralvalor.csagent.agentCore.impl.frontend.HttpProxyFrontendConnection;

import io.netty.channel.Channel;

public class HttpProxyMaker implements ConnectionMaker {

    @Override
    public Integer agentType() {
        return AgentType.HttpProxy;
    }

    @Override
    public AgentConnection makeFrontend(Channel channel, PortContext portContext) {

        // Each call draws a fresh value from Utils.uuid(), so the id never comes from the channel
        // or the port context.
        return new HttpProxyFrontendConnection(Utils.uuid(), channel, portContext);
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        return new HttpProxyBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }

    @Override
    public Boolean supportPortShare() {
        // Returns false, so this agent type does not take part in port sharing.
        return false;
    }
}
