package com.ralvalor.csagent.engine.impl.maker;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.ConnectionMaker;
import com.ralvalor.csagent.engine.PortContext;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.impl.backend.PortForwardBackendConnection;
import com.ralvalor.csagent.engine.impl.frontend.PortForwardFrontendConnection;

import io.netty.channel.Channel;

/**
 * An instance of {@code PortForwardMaker} creates objects
 * {@link PortForwardFrontendConnection}, {@link PortForwardBackendConnection}
 *
 */
public class PortForwardMaker implements ConnectionMaker {

    @Override
    public Integer agentType() {
        return AgentType.TcpForward;
    }

    @Override
    public AgentConnection makeFrontend(Channel channel, PortContext portContext) {
        // A new id is generated on every call instead of being taken from the caller.
        String connId = Utils.uuid();
        return new PortForwardFrontendConnection(connId, channel, portContext);
    }

    @Override
    public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
        // Unlike makeFrontend, no id is generated here. The caller's sourceId is handed to the
        // backend connection unchanged, along with routeLocal and agentBackend.
        return new PortForwardBackendConnection(sourceId, channel, routeLocal, agentBackend);
    }

    @Override
    public Boolean supportPortShare() {
        return false;
    }
}
