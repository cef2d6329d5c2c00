package com.ralvalor.csagent.httpProxy;

import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneHttpProxyFrontend {
	
	public static void main(String[] args) {
		System.setProperty("transfer.connectTimeout", "25");
		System.setProperty("transfer.timeout", "25");
		try {
           
            CSAgentTools csAgentTool =new CSAgentTools();
            // The client engine pairs with the backend's server engine; by default it listens on
            // 11021 and sends to 10021.
            CSEngine  client =csAgentTool.getClientEngine();
            client.startup();
            
            // Agents are added only after startup returns. If startup or an add throws, the
            // remaining agents are skipped, but the start message is still logged.
            List<AgentMeta> listenConfigs = getListenConfigs();
            for (AgentMeta o : listenConfigs) {
                client.addAgent(o);                
            }
        }catch (Exception e) {
            e.printStackTrace();
        }        
        
        Logger logger = LoggerFactory.getLogger(StandaloneHttpProxyFrontend.class);
        logger.info("Start Over ........");
    }
		
	private static List getListenConfigs() {
        return Arrays.asList(
        		new AgentMeta("1", AgentType.HttpProxy, false, 2016, false)        		        		
        		, new AgentMeta("3", AgentType.TcpForward, false, 8050, System.getProperty("forwardHost", "10.57.2.72"),
        				Integer.parseInt(System.getProperty("forwardPort", "8050")), false)
        ); 
    }
}
