package com.ralvalor.csagent.httpProxy;

import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneHttpProxyBackend {
    public static final Logger LOGGER = LoggerFactory.getLogger(StandaloneHttpProxyBackend.class);
    public static void main(String[] args) throws Exception{
    	// Set before the engine is created, so it is in place when read.
    	System.setProperty("transfer.timeout", "25");     
        CSAgentTools csAgentTool =new CSAgentTools();                
        CSEngine  server =csAgentTool.getServerEngine();      
        // The server engine listens on 10021 and sends to 11021 by default, mirroring the
        // frontend's client engine. Startup is not awaited, so the log line may come first.
        server.startup();
        
        LOGGER.info("Start Over............");                    			
    } 
    
}
