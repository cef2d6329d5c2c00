/*
 * Supplies the connection objects for agent type AgentType.URLForward. The frontend is a
 * URLForwardFrontendConnection with a newly generated id. The backend is an
 * HttpProxyBackendConnection, the same class the HTTP proxy maker builds, and it reuses the given
 * sourceId.
 */
package com.ralvalor.csagent.agentCore.impl.maker;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.ConnectionMaker;
import com.ralvalor.csagent.agentCore.PortContext;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.impl.backend.HttpProxyBackendConnection;
import com.ralvalor.csagent.agentCore.impl.frontend.URLForwardFrontendConnection;

import io.netty.channel.Channel;

public class URLForwardMaker implements ConnectionMaker {

	@Override
	public Integer agentType() {
		return AgentType.URLForward;
	}

	@Override
	public AgentConnection makeFrontend(Channel channel, PortContext portContext) {
		return new URLForwardFrontendConnection(Utils.uuid(), channel, portContext);
	}

	@Override
	public AgentConnection makeBackend(Channel channel, String sourceId, boolean routeLocal, AgentBackend agentBackend) {
		// The backend keeps the caller's sourceId and routeLocal flag.
		return new HttpProxyBackendConnection(sourceId, channel, routeLocal, agentBackend);
	}

	@Override
	public Boolean supportPortShare() {
		// Returns true, unlike the HTTP proxy, port forward and SOCKS makers, which all return
		// false.
		return true;
	}
}
