/*
 * A no-op IConnectionPlugin base. Both intercept checks return false, so every HTTP request and
 * activity is let through. The destroy, new-config and connect-over callbacks do nothing, so a
 * subclass can override only the hooks it needs.
 */
package com.ralvalor.csagent.engine.plugins.impl;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import java.util.Map;

public class ConnectionPluginAdapter implements IConnectionPlugin {

	@Override
	public boolean httpRequestIntercept(AgentConnection conn, AgentMeta config, Map<String, Object> serverContext,
			String destHost, int destPort, String destPath) {
		// Per the interface contract, false means the HTTP request is allowed through.
		return false;
	}

	@Override
	public boolean activeIntercept(AgentConnection conn, AgentMeta config, Map<String, Object> serverContext) {
		// False means the connection is not intercepted.
		return false;
	}

	@Override
	public void onConnectOver(Agent agent, Map<String, Object> serverContext,
			String destAddress, boolean success, long startTime,
			long endTime, int networkFlow) {
	}

	@Override
	public void onPluginDestroy() {
	}

	@Override
	public void applyNewConfig(AgentConnection connection, AgentMeta portConfig) {
	}
	
	

}
