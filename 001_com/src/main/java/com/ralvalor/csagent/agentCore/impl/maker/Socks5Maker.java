/*
 * Supplies the connection objects for agent type AgentType.Socks. The frontend side is a
 * SocksFrontendConnection with a newly generated id. The backend side is a
 * PortForwardBackendConnection, the same class the port forward maker builds, and it keeps the
 * caller's sourceId.
 */
package com.ralvalor.csagent.agentCore.impl.maker;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.ConnectionMaker;
import com.ralvalor.csagent.agentCore.PortContext;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.impl.backend.PortForwardBackendConnection;
import com.ralvalor.csagent.agentCore.impl.frontend.SocksFrontendConnection;

import io.netty.channel.Channel;

public class Socks5Maker implements ConnectionMaker {

    @Override
    public Integer agentType() {
        return AgentType.Socks;
    }

    @Override
    public AgentConnection makeFrontend(Channel channel, PortContext portContext) {
        // Utils.uuid() is called once per frontend, giving each a fresh id.
        return new SocksFrontendConnection(Utils.uuid(), channel, portContext);
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // Backends for this type are plain port forward connections, carrying the given sourceId
        // and routeLocal flag.
        return new PortForwardBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }

    @Override
    public Boolean supportPortShare() {
        // Returns false, so port sharing is not offered.
        return false;
    }
}
