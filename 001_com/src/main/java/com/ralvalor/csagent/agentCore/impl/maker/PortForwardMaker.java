/*
 * Supplies the connection objects for agent type AgentType.PortForward. makeFrontend builds a
 * PortForwardFrontendConnection with an id freshly drawn from Utils.uuid(). makeBackend builds a
 * PortForwardBackendConnection that reuses the given sourceId, routeLocal flag and AgentBackend.
 */
package com.ralvalor.csagent.agentCore.impl.maker;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.ConnectionMaker;
import com.ralvalor.csagent.agentCore.PortContext;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.impl.backend.PortForwardBackendConnection;
import com.ralvalor.csagent.agentCore.impl.frontend.PortForwardFrontendConnection;

import io.netty.channel.Channel;

public class PortForwardMaker implements ConnectionMaker {

	@Override
	public Integer agentType() {
		return AgentType.PortForward;
	}

	@Override
	public AgentConnection makeFrontend(Channel channel, PortContext portContext) {
		// A new id is generated on every call rather than taken from the channel.
		return new PortForwardFrontendConnection(Utils.uuid(), channel, portContext);
	}

	@Override
	public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
		return new PortForwardBackendConnection(sourceId, channel, routeLocal, agentBackend);
	}

	@Override
	public Boolean supportPortShare() {
		// Returns false, so port sharing is not offered for this agent type.
		return false;
	}
}
