package com.ralvalor.csagent.socks;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.consts.AgentType;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneSocksFrontend {
	
	public static void main(String[] args) {
		 try {
	            //server info
	            CSEngine engine = new CSEngine();
	            SwapConfig sc = engine.getSwapConfig();
	            // Duplex server on local port 11000, the port that StandaloneURLForwardFrontend's
	            // client mode connects to.
	            sc.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
	            sc.setManagerMode(SwapManager.Mode.Server);
	            sc.setLocalPort(11000);

	            //expose agent info
	            engine.startup();

	            // Agents are added only after startup. If startup or an add throws, the rest are
	            // skipped, yet the start message is still logged.
	            List<AgentMeta> listenConfigs = getListenConfigs();
	            for (AgentMeta o : listenConfigs) {
	                engine.addAgent(o);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        Logger logger = LoggerFactory.getLogger(StandaloneSocksFrontend.class);
	        logger.info("Start Over ........");
	}
	
	private static List getListenConfigs() {
        return Arrays.asList(
                new AgentMeta("2", AgentType.Socks, true, 1999, false));         
    }	   
}
