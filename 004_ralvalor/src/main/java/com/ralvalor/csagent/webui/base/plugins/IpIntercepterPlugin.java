/*
 * Checks each proxied connection's remote IP against the port config's black- or whitelist and
 * closes the channel when it is blocked. The connect-time hook and the config-reload hook both run
 * this same check.
 */
package com.ralvalor.csagent.webui.base.plugins;

import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.plugins.impl.ConnectionPluginAdapter;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>IP 拦截插件 </p>
 */
public class IpIntercepterPlugin extends ConnectionPluginAdapter {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	// 网络类型（仅内网访问或者走网闸并仅支持HTTP(S)协议），不在这里过滤

	/**
	 * 传入的config中可取部分参数： ipFilterStrategy,whiteIpSet,blackIpSet
	 */
	@Override
	public boolean activeIntercept(AgentConnection connection, AgentMeta config, Map<String, Object> context) {
		// 1、判断IP可访问性（黑白名单）
		return doIntercept(connection, (DefaultAgentMeta) config);
	}

	/**
	 * Returns true and closes the channel when blocked: strategy 1 blocks listed IPs, strategy 2
	 * blocks unlisted ones, and 0 or any other value blocks nothing. For example, strategy 2 with
	 * an IP not in the whitelist gives true.
	 */
	private boolean doIntercept(AgentConnection connection, DefaultAgentMeta config) {

		boolean result = false;
		String ip = connection.remoteAddress().getAddress().getHostAddress();

		Integer strategy = config.getIpFilterStrategy();

		// 0：不过滤；1：黑名单；2：白名单
		if (strategy.intValue() != 0) {
			if (strategy.intValue() == 1) {
				result = config.getBlackIpSet().contains(ip);
			} else if (strategy.intValue() == 2) {
				result = !config.getWhiteIpSet().contains(ip);
			}
		}

		if (result) {
			logger.debug("IP Intercepter : true !");

			connection.channel().close();
		} else {
			logger.debug("IP Intercepter : false !");
		}

		return result;
	}

	@Override
	public void applyNewConfig(AgentConnection connection, AgentMeta portConfig) {
		// Re-checks an open connection under the new config, so a newly blocked IP is dropped; the
		// result is ignored.
		doIntercept(connection, (DefaultAgentMeta) portConfig);

		return;
	}

}
