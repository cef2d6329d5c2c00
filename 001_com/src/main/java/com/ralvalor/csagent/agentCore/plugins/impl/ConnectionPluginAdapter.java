/*
 * Implements every IConnectionPlugin method as a no-op, so a subclass overrides only the hooks it
 * needs.
 */
package com.ralvalor.csagent.agentCore.plugins.impl;

import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentCore.plugins.IConnectionPlugin;

import io.netty.channel.Channel;

import java.util.Map;

public class ConnectionPluginAdapter implements IConnectionPlugin {

	@Override
	public boolean activeIntercept(Channel channel, AgentServiceConfig portConfig,
			Map<String, Object> connectContext) {
		// Returning false means no channel is ever asked to disconnect.
		return false;
	}

	@Override
	public boolean httpRequestIntercept(Channel channel, AgentServiceConfig portConfig,
			Map<String, Object> connectContext, String host, int port, String path) {
		// Returning false reports that no request was intercepted.
		return false;
	}

	/**
	 * dataPacketLength is ignored here.
	 */
	@Override
    public void onConnectOver(AgentService agentService, Map<String, Object> connectContext, String host, boolean success,
		long startTime, long endTime, int dataPacketLength) {
	}

	/**
	 * Config changes are ignored, and the channel is left untouched.
	 */
	@Override
	public void applyNewConfig(Channel channel, AgentServiceConfig portConfig) {
	}
}
