/*
 * Builds and runs the proxy stack from stored settings: it starts a SwapManager, then an
 * AgentRoute on top of it, then a backend and a frontend that both share that route. init must be
 * called with the agent metadata before startup, because startup registers each entry with the
 * frontend. shutdown stops the frontend, route and backend, then the swap manager, logging each
 * failure and carrying on. isRunning is true only while all four components are non-null.
 */
package com.ralvalor.csagent.webui.agentServer;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;
import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentFrontend;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.AgentRoute;
import com.ralvalor.csagent.engine.IWidget;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class AgentServer implements IWidget {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Set only by init and read only in startup; a null list makes startup throw when it registers
	 * services.
	 */
	private List<AgentMeta> agentMetas;
	private SwapManager swapManager;
	private AgentRoute agentRoute;
	private AgentFrontend agentFrontend;
	private AgentBackend agentBackend;

	@Resource
	private AppPropManager appPropManager;
	

	/**
	 * Returns the frontend; it is null until startup has reached frontend creation.
	 */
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
	 * 必须在启动前手动调用，因为要从上层获得参数
	 * 
	 * @param agentMetas
	 */
	public void init(List<AgentMeta> agentMetas) {
		this.agentMetas = agentMetas;
	}

	@Override
	public void shutdown() throws Exception {

		// Stops in the order frontend, route, backend. Entries that startup never created are null
		// and are skipped, and one failing shutdown does not keep the others from being called.
		for (IWidget widget : Arrays.asList(agentFrontend, agentRoute, agentBackend)) {
			if (widget != null) {
				try {
					widget.shutdown();
				} catch (Exception e) {
					logger.error("Shutdown {} error", widget.getClass().getSimpleName(), e);
				}
			}
		}

		try {
			if (swapManager != null) {
				swapManager.stopSwap();
				// Clearing this reference makes isRunning return false afterwards; the other three
				// fields keep their objects.
				swapManager = null;
			}
		} catch (Exception e) {
			logger.error("Shutdown SwapManager error", e);
		}
	}

	@Override
	public boolean isRunning() {
		return agentFrontend != null && agentRoute != null && agentBackend != null && swapManager != null;
	}

	@Override
	public void startup() throws Exception {
		logger.info("^启动 AgentServer!");
		// 获取设备位置
		Integer networkLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
		// 网络交换方向
		Integer networkDirection = appPropManager.findOne(AppPropConst.NETWORK_CHANNEL_DIRECTION).getInt();

		// Both values must be positive. Assert.isTrue throws IllegalArgumentException with the
		// message, before any component is created.
		Assert.isTrue(networkLocation != null && networkLocation.intValue() > 0,
				AppPropConst.NETWORK_LOCATION.name() + " not set!");
		Assert.isTrue(networkDirection != null && networkDirection.intValue() > 0,
				AppPropConst.NETWORK_CHANNEL_DIRECTION.name() + " not set!");

		// 创建swapmanager
		logger.info("^启动 数据交换服务SwapManager");
		SwapConfig swapConfig = new SwapConfig();

		// 交换服务类型判断：设备位置与交换方向相同作服务端，否则作客户端
		if (!networkLocation.equals(networkDirection)) {
			logger.info("dataSwapMode : Client");
			swapConfig.setManagerMode(SwapManager.Mode.Client);
		} else {
			logger.info("dataSwapMode : Server");
			swapConfig.setManagerMode(SwapManager.Mode.Server);
		}

		// 监听 或 数据服务器的ip和端口
		String serverIp = appPropManager.findOne(AppPropConst.NETWORK_CHANNEL_OPPOSITE_IP).getValue();
		Integer serverPort = appPropManager.findOne(AppPropConst.NETWORK_CHANNEL_OPPOSITE_PORT).getInt();
		swapConfig.setIp(serverIp);
		swapConfig.setPort(serverPort);
		// 数据交换方式参数设置
		swapConfig.setHttpRequestInterval(appPropManager.findOne(AppPropConst.SWAP_REQUEST_MAX_INTERVAL_MILLIS).getInt());
		swapConfig.setHttpKeepAlive(appPropManager.findOne(AppPropConst.SWAP_HTTP_KEEP_ALIVE).getBool());
		swapConfig.setHttpDataCountMax(appPropManager.findOne(AppPropConst.SWAP_HTTP_DATA_MAX_COUNT).getInt());
		logger.info("数据交换服务:服务器地址{}，服务器端口{}", swapConfig.getIp(), swapConfig.getPort());

		// The swap manager comes first because the route is built on it, and that route is then
		// passed to both the backend and the frontend.
		swapManager = SwapManagerFactory.getSwapManager(swapConfig);
		swapManager.startSwap();
		logger.info("$启动 数据交换服务SwapManager");

		// 创建agentRoute
		logger.info("^启动 代理路由AgentRoute");
		agentRoute = new AgentRoute(swapManager);
		agentRoute.startup();
		logger.info("$启动 代理路由AgentRoute");

		// 创建agentBackend
		logger.info("^启动 代理后端 AgentBackend");
		agentBackend = new AgentBackend(agentRoute);
		agentBackend.startup();
		logger.info("$启动 代理后端 AgentBackend");

		// 创建agentFrontend
		logger.info("^启动 代理前端 AgentFrontend");
		agentFrontend = new AgentFrontend(agentRoute, new FrontendParams(this.appPropManager));
		// Services are registered whether or not the frontend is later started.
		for (AgentMeta one : agentMetas) {
			agentFrontend.addAgentService(one);
		}

		// 根据配置文件看是否启动AgentListen服务
		if (appPropManager.findOne(AppPropConst.AGENT_LISTEN_AUTO_START).getInt() == 1){
			agentFrontend.startup();
			logger.info("启动代理监听服务成功!");
		} else {
			logger.info("根据配置文件,不启动代理监听服务!");
		}
		logger.info("$启动 代理前端 AgentFrontend");
		
		logger.info("$启动 AgentServer!");
	}
}
