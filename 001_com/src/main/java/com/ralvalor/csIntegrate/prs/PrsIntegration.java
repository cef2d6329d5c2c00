/*
 * Starts and stops the PRS integration inside the agent server. On startup it adds and starts an
 * HTTP proxy and a SOCKS agent service, then loads the authentication connection plugin. It then
 * branches on the configured network location. Location 2 adds the frontend config-sync packet
 * listener. Location 1 adds the backend config-sync listener, registers the PrsManageAction
 * controller, and creates the access log manager with its forwarding route listener. Shutdown
 * stops whichever of these startup created, plus the authentication plugin, and the Spring context
 * must be injected before startup runs the location 1 branch.
 */
package com.ralvalor.csIntegrate.prs;

import com.ralvalor.csIntegrate.prs.action.PrsManageAction;
import com.ralvalor.csIntegrate.prs.manager.AccessLogManager;
import com.ralvalor.csIntegrate.prs.manager.impl.AccessLogManagerImpl;
import com.ralvalor.csIntegrate.prs.plugins.AccessLogProcessPlugin;
import com.ralvalor.csIntegrate.prs.plugins.PrsAuthenticationPlugin;
import com.ralvalor.csIntegrate.prs.routeListener.AccessLogForwardPacketListener;
import com.ralvalor.csIntegrate.prs.routeListener.ConfigSyncBackendPacketListener;
import com.ralvalor.csIntegrate.prs.routeListener.ConfigSyncFrontendPacketListener;
import com.ralvalor.csIntegrate.prs.util.PrsProps;
import com.ralvalor.csIntegrate.prs.util.PrsUtils;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
import com.ralvalor.csagent.agentCore.IRoutePacketListener;
import com.ralvalor.csagent.agentCore.PluginFactory;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentServer.AgentServer;
import com.ralvalor.csagent.agentServer.SystemPropertisConfig;
import com.ralvalor.csagent.agentServer.bean.DefaultAgentServiceConfig;
import com.ralvalor.csagent.listener.IntegrationModule;
import com.ralvalor.csagent.web.port.manager.AgentManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class PrsIntegration implements IntegrationModule,ApplicationContextAware {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private AgentManager agentManager;

    @Resource
    private AgentServer agentServer;

    @Resource
    private PrsProps prsProps;

    //access log
    private AccessLogManager accessLogManager;

    /**
     * Built when the object is created, so it exists even if startup never ran; that is why
     * shutdown calls it without a null check.
     */
    private PrsAuthenticationPlugin prsAuthenticationPlugin = new PrsAuthenticationPlugin();

    /**
     * Set by Spring through setApplicationContext and read only in startup's location 1 branch to
     * register PrsManageAction.
     */
    private ApplicationContext applicationContext;

    /**
     * Created only when the network location is 1 and left null otherwise.
     */
    private ConfigSyncBackendPacketListener configSyncBackendPacketListener;

    /**
     * Created only when the network location is 2 and left null otherwise.
     */
    private ConfigSyncFrontendPacketListener configSyncFrontendPacketListener;

    /**
     * Each call builds two configs with fresh ids from Utils.uuid, so repeated calls give
     * different ids; the ports come from SystemPropertisConfig.
     */
    public List<AgentServiceConfig> getDefaultAgentServiceList() {
        AgentServiceConfig httpProxy =  new DefaultAgentServiceConfig(Utils.uuid(), AgentType.HttpProxy, false, SystemPropertisConfig.getAgentHttpProxyPort());
        AgentServiceConfig socksProxy =  new DefaultAgentServiceConfig(Utils.uuid(), AgentType.Socks, false, SystemPropertisConfig.getAgentSocksPort());
        return Arrays.asList(httpProxy, socksProxy);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void shutdown() throws Exception {
        logger.info("^停止PRS整合服务....");

        logger.info("^停止 prs 配置同步 模块");

        // Each listener exists for only one location, so at most one of these two blocks runs.
        if (configSyncFrontendPacketListener != null) {
            logger.info("停止 prs 配置同步 前置监听");
            configSyncFrontendPacketListener.shutdown();
        }

        if (configSyncBackendPacketListener != null) {
            logger.info("停止 prs 配置同步 后置监听及定时发送");
            configSyncBackendPacketListener.shutdown();
        }
        logger.info("$停止 prs 配置同步 模块");

        logger.info("^停止 prs鉴权模块");
        prsAuthenticationPlugin.shutdown();
        logger.info("$停止 prs鉴权模块");

        logger.info("^停止prs访问日志记录模块");
        // Null unless startup ran with location 1.
        if (accessLogManager != null) {
            accessLogManager.shutdown();
        }
        logger.info("$停止prs访问日志记录模块");

        logger.info("$停止PRS整合服务....");
    }

    @Override
    public void startup() throws Exception {
        logger.info("^启动PRS整合服务....");
        //agent server

        List<AgentServiceConfig> agentServiceList = getDefaultAgentServiceList();
		// Each service is added and then started by its id inside its own try, so one failing
		// service is logged and the next one is still attempted.
		for (AgentServiceConfig one : agentServiceList) {
			try {
				agentServer.getAgentListen().addAgentService(one);
				agentServer.getAgentListen().startAgentService(one.getId());
			} catch (Exception e) {
					logger.error("启动代理服务失败!", e);
			}
		}

        // The comparisons below unbox this value, so a null location throws NullPointerException
        // after the authentication plugin is registered and before any sync module loads.
        Integer prsNetLocation = prsProps.getPrsNetLocation();
        //鉴权模块
        logger.info("^加载PRS鉴权模块....");
        prsAuthenticationPlugin.startup();
        logger.info("注册连接插件 PrsAuthenticationPlugin");
        PluginFactory.addConnectionPlugins(prsAuthenticationPlugin);

        logger.info("$加载PRS鉴权模块....");

        //配置同步模块
        logger.info("^加载PRS代理配置同步模块....");
        // Location 2 (access network) only receives config sync. Location 1 (internal network)
        // sends it through the backend listener and also accepts resource publishing through
        // PrsManageAction. Any other value loads neither.
        if (2 == prsNetLocation) {
            logger.info("接入网:启动 prs 配置同步 接收模块 PrsSyncAction....");
            configSyncFrontendPacketListener = new ConfigSyncFrontendPacketListener(agentManager);
            configSyncFrontendPacketListener.startup();
            agentServer.getAgentRoute().addPacketListener(configSyncFrontendPacketListener);
        } else if (1 == prsNetLocation) {
            logger.info("内网:启动 prs 配置同步 定时发送模块....");
            configSyncBackendPacketListener = new ConfigSyncBackendPacketListener(agentManager, agentServer.getAgentRoute(), prsProps);
            configSyncBackendPacketListener.startup();
            agentServer.getAgentRoute().addPacketListener(configSyncBackendPacketListener);

            logger.info("内网:启动 prs 资源发布 接收模块 PrsManageAction....");
            PrsUtils.registerController(applicationContext, PrsManageAction.class);
        }
        logger.info("$加载PRS代理配置同步模块....");

        //访问日志模块,仅内网保存访问日志
        logger.info("^加载PRS访问日志记录模块....");
        // True only when the location is 1, so access logs are kept only on the internal network.
        if (2 != prsNetLocation && 1 == prsNetLocation) {
            logger.info("内网:初始化AccessLogStoreService");
            accessLogManager = new AccessLogManagerImpl();
            accessLogManager.startup();

            logger.info("内网:注册PrsAccessLogForwardListener到AgentRoute");
            IRoutePacketListener accessLogRouteListener = new AccessLogForwardPacketListener(accessLogManager);
            agentServer.getAgentRoute().addPacketListener(accessLogRouteListener);
        }

        logger.info("注册连接插件 AccessLogProcessPlugin");
        // Registered for every location; when the location is not 1, the plugin receives a null
        // accessLogManager.
        AccessLogProcessPlugin accessLogProcessPlugin = new AccessLogProcessPlugin(accessLogManager);
        PluginFactory.addConnectionPlugins(accessLogProcessPlugin);

        logger.info("$加载PRS访问日志记录模块....");

        logger.info("$启动PRS整合服务....");
    }
}
