package com.ralvalor.csagent.urlforward;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.consts.AgentType;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneURLForwardFrontend {
	
	public static void main(String[] args) {
		CSEngine csengine = new CSEngine();
        SwapConfig sc = csengine.getSwapConfig();
        sc.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX);
        sc.setManagerMode(SwapManager.Mode.Client);
        sc.setDestHost("127.0.0.1");
        sc.setDestPort(11000);
        // If startup or addAgent throws, the exception is printed, the remaining agents are
        // skipped, and the start message is still logged.
        try {
			csengine.startup();
			
			List<AgentMeta> listenConfigs = getListenConfigs();
			for (AgentMeta o : listenConfigs) {
				csengine.addAgent(o);
			}
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        Logger logger = LoggerFactory.getLogger(StandaloneURLForwardFrontend.class);
        logger.info("Start Over ........");
	}
	
	private static List getListenConfigs() {
        return Arrays.asList(
                new AgentMeta("222", AgentType.HttpProxy, true, 1999, false)
                , new AgentMeta("1", AgentType.URLForward, true, 5999, "/", "127.0.0.1", 8080, "/hrsystem/", false)
        		);
    }	   
}
