/*
 * Launches a server-mode data swap on port 2222 with the COMMUNICATION_TYPE_NETTY4_HTTP
 * communication type. It builds an AgentRoute over that swap, with a frontend carrying two agent
 * service configs and a backend. Then it starts the route, backend and frontend in that order.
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

public class TestBackend {

	public static void main(String[] args) throws Exception {
		SwapConfig config = new SwapConfig();
		config.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_NETTY4_HTTP);
		config.setManagerMode(SwapManager.Mode.Server);
		config.setPort(2222);

		SwapManager swap = SwapManagerFactory.getSwapManager(config);
		// The swap is started before any agent component is constructed on top of it.
		swap.startSwap();


		// Each config is registered with the frontend before startup.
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
		
		
		LoggerFactory.getLogger(TestBackend.class).info("Start Over............");
	}


	/**
	 * Returns a raw List of two configs built with different constructor overloads. The second
	 * passes an extra host string and port after the same four leading values.
	 */
	private static List getListenConfigs() {
		return Arrays.asList(
				new DefaultAgentServiceConfig(
						"1",
						3,
						false,
						1999),
						new DefaultAgentServiceConfig(
								"2",
								1,
								false,
								2191,
								"192.168.22.191",
								9091));
	}

}
