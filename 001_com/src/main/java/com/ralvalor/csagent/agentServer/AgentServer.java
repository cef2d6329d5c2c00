/*
 * Builds and tears down the agent's runtime pipeline as a Spring service. init stores the
 * properties and service configs. startup then starts, in order, a SwapManager configured from
 * SystemPropertisConfig, an AgentRoute on that manager, and an AgentBackend and AgentFrontend on
 * the route. Every service config is registered with the frontend. shutdown stops whatever exists,
 * frontend first and swap manager last.
 */
package com.ralvalor.csagent.agentServer;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentFrontend;
import com.ralvalor.csagent.agentCore.AgentRoute;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentCore.IWidget;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AgentServer implements IWidget{
	
	private Properties configProperties;
	
	private List<AgentServiceConfig> agentServiceConfigs;

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private SwapManager swapManager;
	
	private AgentRoute agentRoute;
	
	private AgentFrontend agentFrontend;

	private AgentBackend agentBackend;

	public AgentFrontend getAgentListen() {
		return agentFrontend;
	}
	
	public AgentRoute getAgentRoute() {
		return agentRoute;
	}
	
	public SwapManager getSwapManager() {
		return swapManager;
	}

	/**
	 * Must run before startup. startup iterates agentServiceConfigs and passes configProperties
	 * into the swap config, and a null list there throws NullPointerException.
	 */
	public void init(Properties configProperties, List<AgentServiceConfig> agentServiceConfigs) {
		this.configProperties = configProperties;
		this.agentServiceConfigs = agentServiceConfigs;
	}

	@Override
	public void shutdown() throws Exception {
		// Each stop step has its own null check and try block, so a component that failed or never
		// started does not keep the later ones from stopping.
		try {
			if(agentFrontend != null) {
				agentFrontend.shutdown();
			}
		} catch (Exception e) {
			logger.error("停止监听服务出错!", e);
		}

		try {
			if(agentRoute != null) {
				agentRoute.shutdown();
			}
		} catch (Exception e) {
			logger.error("停止代理路由服务出错!", e);
		}

		try {
			if(agentBackend != null) {
				agentBackend.shutdown();
			}
		} catch (Exception e) {
			logger.error("停止代理后端出错!", e);
		}

		try {
			if(swapManager != null) {
				swapManager.stopSwap();
			}
		} catch (Exception e) {
			logger.error("停止数据交换服务出错!", e);
		}
	}

	@Override
	public void startup() throws Exception {
		logger.info("^启动 AgentServer!");
		logger.info("^启动 数据交换服务SwapManager");
		//启动交换管理器
		final SwapConfig swapConfig = new SwapConfig();
		// Example: swap.mode=0 gives client mode and 1 gives server mode. If unset, the value is
		// -1, and startup throws here before anything starts, so a later shutdown finds every
		// field null.
		int swapMode = SystemPropertisConfig.getSwapMode();
		if(0 == swapMode){
			logger.info("数据交换服务 客户端模式");
			swapConfig.setManagerMode(SwapManager.Mode.Client);
		}else if(1 == swapMode){
			logger.info("数据交换服务 服务器模式");
			swapConfig.setManagerMode(SwapManager.Mode.Server);
		}else {
			throw new IllegalArgumentException("Unnkown Swap Mode " + swapMode);
		}
		swapConfig.setIp(SystemPropertisConfig.getSwapServerIp());
		swapConfig.setPort(SystemPropertisConfig.getSwapServerPort());
		swapConfig.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP);
		swapConfig.setProperties(configProperties);

		logger.info("数据交换服务:服务器地址{}，服务器端口{}", swapConfig.getIp(), swapConfig.getPort());

		swapManager = SwapManagerFactory.getSwapManager(swapConfig);
		swapManager.startSwap();
		logger.info("$启动 数据交换服务SwapManager");

		logger.info("^启动 代理路由AgentRoute");
		// Each component is built from the one started just before it, which fixes this start
		// order.
		agentRoute = new AgentRoute(swapManager);
		agentRoute.startup();
		logger.info("$启动 代理路由AgentRoute");

		logger.info("^启动 代理后端 AgentBackend");
		agentBackend = new AgentBackend(agentRoute);
		agentBackend.startup();
		logger.info("$启动 代理后端 AgentBackend");

		logger.info("^启动 代理前端 AgentFrontend");
		agentFrontend = new AgentFrontend(agentRoute);
		for(AgentServiceConfig one : agentServiceConfigs) {
			agentFrontend.addAgentService(one);
		}

		//只有允许监听的话才启动监听
		if(SystemPropertisConfig.getAgentStartListen() == 1){
			agentFrontend.startup();
			logger.info("启动代理监听服务成功!");
		}else{
			logger.info("根据配置文件,不启动代理监听服务!");
		}

		logger.info("$启动 代理前端 AgentFrontend");

		logger.info("$启动 AgentServer!");
	}
}
