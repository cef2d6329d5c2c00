/*
 * Starts and stops the agent as a Spring service. startup sets connection-related system
 * properties, registers the IP plugin, and hands the configured service configs to the agent
 * server. It then initializes and starts that server, and starts each IntegrationModule bean
 * afterwards. shutdown reverses this: the agent server stops first, then each module. Modules are
 * looked up from the injected application context at call time, so setApplicationContext must have
 * run before either method.
 */
package com.ralvalor.csagent.listener;

import com.google.common.collect.Lists;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentCore.IWidget;
import com.ralvalor.csagent.agentCore.PluginFactory;
import com.ralvalor.csagent.agentServer.AgentServer;
import com.ralvalor.csagent.agentServer.SystemPropertisConfig;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.agentServer.manager.ConfigManager;
import com.ralvalor.csagent.agentServer.plugins.IpIntercepterPlugin;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class CSAgentServer implements IWidget, ApplicationContextAware {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Qualifier("applicationProperties")
    private Properties configProperties;

    @Autowired
    private ConfigManager configManager;

    @Autowired
    private AgentServer agentServer;

    private ApplicationContext applicationContext;

    /**
     * Values come from SystemPropertisConfig, which SystemPropertisInitListener fills before it
     * calls startup.
     */
    private void initProperties() {

        System.setProperty("connectTimeoutMillis", SystemPropertisConfig.getMaxTimeout() + "");
        System.setProperty("connectIdleSeconds", SystemPropertisConfig.getMaxIdleSeconds() + "");

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void shutdown() throws Exception {
        logger.info("^停止 CSAgentServer!");
        agentServer.shutdown();

        // A failing module is logged and skipped, so the remaining modules still get their
        // shutdown call.
        for (IntegrationModule module : applicationContext.getBeansOfType(IntegrationModule.class).values()) {
            try {
                module.shutdown();
            } catch (Exception e) {
                logger.error("停止{}模块出错！", module.getClass().getName(), e);
            }
        }
        logger.info("$停止 CSAgentServer!");
    }

    @Override
    public void startup() throws Exception {
        logger.info("^启动 CSAgentServer!");
        initProperties();
        PluginFactory.addConnectionPlugins(new IpIntercepterPlugin());

        // Copied into a new list because List<DefaultAgentServiceConfig> is not a
        // List<AgentServiceConfig> in Java generics.
        List<AgentServiceConfig> agentServiceConfigs = Lists.newArrayList();
        for (DefaultAgentServiceConfig one : configManager.getAgentServiceConfig()) {
            agentServiceConfigs.add(one);
        }

        // init must come before startup so the server has its properties and service configs.
        agentServer.init(configProperties, agentServiceConfigs);

        agentServer.startup();

        // Unlike shutdown, an exception here stops the remaining modules from starting and
        // propagates to the caller.
        for (IntegrationModule module : applicationContext.getBeansOfType(IntegrationModule.class).values()) {
            module.startup();
        }
        logger.info("$启动 CSAgentServer!");
        logger.info("###################################################");
        logger.info("####### CSAgent Service Start Success !!!! ########");
        logger.info("###################################################");
    }

}
