/*
 * Client-mode counterpart of the server launcher: connects a data swap to a fixed remote host on
 * port 2222 with the same communication type. It then registers two service configs and starts the
 * route, backend and frontend in the same order.
 */
package test;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentFrontend;
import com.ralvalor.csagent.agentCore.AgentRoute;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class TestFrontend {

	public static void main(String[] args) {
		SwapConfig config = new SwapConfig();
		config.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP);
		config.setManagerMode(SwapManager.Mode.Client);
		config.setIp("192.168.30.100");
		config.setPort(2222);
		// Any startup failure is printed and swallowed, so the completion message below is logged
		// even when startup failed.
		try {
			SwapManager swap = SwapManagerFactory.getSwapManager(config);
			swap.startSwap();


			List<AgentServiceConfig> listenConfigs = getListenConfigs();
			AgentRoute agentRoute = new AgentRoute(swap);
			AgentFrontend frontend = new AgentFrontend(agentRoute);
			for (AgentServiceConfig one : listenConfigs) {
				frontend.addAgentService(one);
			}
			AgentBackend backend = new AgentBackend(agentRoute);

			agentRoute.startup();
			backend.startup();
			frontend.startup();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LoggerFactory.getLogger(TestFrontend.class).info("Start Over............");
	}

	/**
	 * These configs pass one more integer argument than the server launcher's. The second again
	 * adds a host string and port.
	 */
	private static List getListenConfigs() {
		return Arrays.asList(
				new DefaultAgentServiceConfig(
						"1",
						3,
						false,
						1,
						1990),new DefaultAgentServiceConfig(
								"2",
								1,
								false,
								1,
								5020,
								"192.168.50.20",
								9090));
	}

}
