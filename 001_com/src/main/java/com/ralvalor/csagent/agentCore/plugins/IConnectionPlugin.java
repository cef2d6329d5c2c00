package com.ralvalor.csagent.agentCore.plugins;

import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;

import io.netty.channel.Channel;

import java.util.Map;

/**
 * Plugin hooks for connections. ConnectionPluginAdapter supplies no-op defaults, so implementors
 * can override only what they need.
 */
public interface IConnectionPlugin {
	
	/**
	 * 主动检测一个通道是否应该断开连接。
	 * @param channel
	 * @param portConfig
	 * @param connectContext
	 * @return 若应该断开连接则为true
	 */
	boolean activeIntercept(Channel channel, AgentServiceConfig portConfig, Map<String, Object> connectContext);
	
	/**
	 * HttpRequest请求拦截
	 * @param channel
	 * @param portConfig
	 * @param connectContext
	 * @param host
	 * @param port
	 * @param path
	 * @return 若拦截成功，应返回true
	 */
	boolean httpRequestIntercept(Channel channel, AgentServiceConfig portConfig, Map<String, Object> connectContext, String host, int port, String path);

	/**
	 * 连接结束时的处理
	 * @param agentService
	 * @param connectContext
	 * @param host
	 * @param success
	 * @param startTime
	 * @param endTime
	 * @param dataPacketLength
	 */
	void onConnectOver(AgentService agentService, Map<String, Object> connectContext, String host, boolean success,
					   long startTime, long endTime, int dataPacketLength);
	
	/**
	 * 当配置变化时将通知所有长连接。
	 * @param channel
	 * @param newPortConfig
	 */
	void applyNewConfig(Channel channel, AgentServiceConfig newPortConfig);

}
