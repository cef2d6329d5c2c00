/*
 * Connection plugin that blocks clients by remote IP, both when a channel becomes active and when
 * a new config is applied. Under black filtering a listed IP is blocked. Under white filtering an
 * unlisted IP is blocked. With no filtering nothing is blocked. A blocked channel is closed here.
 */
package com.ralvalor.csagent.agentServer.plugins;

import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentCore.plugins.impl.ConnectionPluginAdapter;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.agentServer.entity.AgentConfig;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpIntercepterPlugin extends ConnectionPluginAdapter {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public boolean activeIntercept(Channel channel, AgentServiceConfig config, Map<String, Object> context) {
		// Returns true when the connection was blocked and closed. The config must be a
		// DefaultAgentServiceConfig, or the cast throws.
		return doIntercept(channel, (DefaultAgentServiceConfig) config);
	}

	private boolean doIntercept(Channel channel, DefaultAgentServiceConfig config) {
		boolean result = false;
		InetSocketAddress address = (InetSocketAddress) channel.remoteAddress();
		String ip = address.getAddress().getHostAddress();
		Integer strategy = config.getIpFilterStrategy();
		if (strategy != AgentConfig.FILTER_NONE) {
			if (strategy == AgentConfig.FILTER_BLACK) {// black
				result = config.getIpBlackList().contains(ip);
			} else if (strategy == AgentConfig.FILTER_WHITE) {// white
				result = !config.getIpWhiteList().contains(ip);
			}
		}
		if (result) {
			logger.debug("IP Intercepter : true !");
			channel.close();
		} else {
			logger.debug("IP Intercepter : false !");
		}
		return result;
	}

	@Override
	public void applyNewConfig(Channel channel, AgentServiceConfig portConfig) {
		// The result is discarded, but applying a config can still close an open channel whose IP
		// is now filtered.
		doIntercept(channel, (DefaultAgentServiceConfig) portConfig);
	}

}
