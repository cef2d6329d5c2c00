/*
 * Sets up the PRS integration on a CSEngine at startup. It builds system proxy agents for the HTTP
 * and SOCKS5 ports held in the app properties, adds any that the agent manager lacks, and starts
 * them. It then registers the authentication, resource sync and access log listeners and plugins.
 * All settings are read through the AppPropManager, and the network location value decides which
 * sync and access log listeners are added: location 1 gets the backend ones and location 2 the
 * frontend one. In test mode, TestConfigTools switches each of the three features on separately;
 * otherwise all three are registered, with authentication first.
 */
package com.ralvalor.csagent.webui.functions.prs;

import com.google.common.collect.Lists;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.IRoutePacketListener;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.webui.base.bean.AppPropBean;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;
import com.ralvalor.csagent.webui.base.utils.TestConfigTools;
import com.ralvalor.csagent.webui.functions.prs.dao.AccessLogDao;
import com.ralvalor.csagent.webui.functions.prs.manager.AccessLogManager;
import com.ralvalor.csagent.webui.functions.prs.manager.impl.AccessLogManagerImpl;
import com.ralvalor.csagent.webui.functions.prs.plugins.AccessLogProcessPlugin;
import com.ralvalor.csagent.webui.functions.prs.plugins.PrsAuthenticationPlugin;
import com.ralvalor.csagent.webui.functions.prs.routeListener.AccessLogForwardPacketListener;
import com.ralvalor.csagent.webui.functions.prs.routeListener.ConfigSyncBackendPacketListener;
import com.ralvalor.csagent.webui.functions.prs.routeListener.ConfigSyncFrontendPacketListener;
import com.ralvalor.prs.authentication.Configs;
import com.ralvalor.prs.authentication.Consts;

import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PrsIntegration {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private AgentManager agentManager;

    @Resource
    private AppPropManager appPropManager;

    /**
     * 生成预制的prs集成代理列表
     */
    private List<AgentParam> getDefaultAgentServiceList() {
        // Each proxy entry is added only when its port property is set and positive, so a port of
        // 0 or a missing value leaves that proxy out, and the list may be empty.
        List<AgentParam> rst = Lists.newArrayList();

        //HTTP
        Integer httpProxyPort = appPropManager.findOne(AppPropConst.INTEGRATE_PRS_SELF_HTTP_PROXY_PORT).getInt();
        if (httpProxyPort != null && httpProxyPort > 0) {
            AgentParam one = new AgentParam();
            one.setNote("PRS集成-HTTP代理");
            one.setBelongGroup(AgentGroup.SYSTEM);
            one.setAgentType(AgentType.HttpProxy);
            one.setRouteLocal(0);
            one.setAgentPort(httpProxyPort);
            // The fixed id lets config find this agent on later startups instead of adding a
            // duplicate.
            one.setId("system-prs-http-proxy");
            rst.add(one);
        }
        //SOCKS5
        Integer socksProxyPort = appPropManager.findOne(AppPropConst.INTEGRATE_PRS_SELF_SOCKS_PROXY_PORT).getInt();
        if (socksProxyPort != null && socksProxyPort > 0) {
            AgentParam one = new AgentParam();
            one.setNote("PRS集成-SOCKS5代理");
            one.setBelongGroup(AgentGroup.SYSTEM);
            one.setAgentType(AgentType.Socks);
            one.setRouteLocal(0);
            one.setAgentPort(socksProxyPort);
            one.setId("system-prs-socks-proxy");
            rst.add(one);
        }

        return rst;
    }

    /**
     * The default agents go to the agentManager parameter, while the sync listeners get the field.
     * Agents are added and started before any plugin is registered, so an authentication error
     * rethrown below leaves them already started.
     */
    public void config(AgentManager agentManager, CSEngine engine) throws Exception {
        //代理服务
        for (AgentParam one : getDefaultAgentServiceList()) {
            // The agent is added only when its id is absent, which keeps repeated startups from
            // duplicating it; startAgent is called either way.
            if (!agentManager.hasAgentParam(one.getId())) {
                agentManager.addAgentParam(one);
            }
            agentManager.startAgent(one.getId());
        }
        //test
        if (TestConfigTools.isEnable()) {
            logger.info("#test# is enable !");
            if (TestConfigTools.isAuthenticationEnable()) {
                logger.info("#test# enable auth");
                configPrsAuthentication(engine);
            }
            // The location is read once and shared by sync and access log setup, which unbox it in
            // comparisons, so it must be present whenever either feature is enabled.
            Integer prsNetLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
            if (TestConfigTools.isResourceSyncEnable()) {
                logger.info("#test# enable resource sync");
                configResourceSync(engine, prsNetLocation);
            }
            if (TestConfigTools.isAccessLogEnable()) {
                logger.info("#test# enable accessLog");
                configResourceAccessLog(engine, prsNetLocation);
            }
        } else {
            //prs相关功能
            configPrsAuthentication(engine);
            Integer prsNetLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
            configResourceSync(engine, prsNetLocation);
            configResourceAccessLog(engine, prsNetLocation);
        }
    }

    /**
     * 配置prs集成中的访问记录相关监听
     */
    private void configResourceAccessLog(CSEngine agentServer, Integer prsNetLocation) throws Exception {
        //访问记录功能
        AccessLogManager accessLogManager = null;
        // The block runs only for location 1. It builds JDBC settings from the PAMS properties,
        // wraps them in an AccessLogManagerImpl, and registers a forwarding listener with that
        // manager; for any other location, accessLogManager stays null.
        if (2 != prsNetLocation && 1 == prsNetLocation) {
            //后置，转发访问记录
            AccessLogDao.AccessLogProp prop = new AccessLogDao.AccessLogProp();
            prop.setDriverClassName(appPropManager.findOne(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_DRIVER).getValue());
            prop.setUrl(appPropManager.findOne(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_URL).getValue());
            prop.setUsername(appPropManager.findOne(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_USERNAME).getValue());
            prop.setPassword(appPropManager.findOne(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_PASSWORD).getValue());
            accessLogManager = new AccessLogManagerImpl(prop);
            logger.info("register PrsAccessLogForwardListener");
            IRoutePacketListener accessLogRouteListener  = new AccessLogForwardPacketListener(accessLogManager);
            agentServer.addRoutePacketListener(accessLogRouteListener);
        }

        //公共的访问记录处理
        logger.info("register AccessLogProcessPlugin");
        // Registered for every location, receiving the null manager when the location is not 1;
        // the same plugin is added both as a route packet listener and as a connection plugin.
        AccessLogProcessPlugin accessLogProcessPlugin = new AccessLogProcessPlugin(accessLogManager);
        agentServer.addRoutePacketListener(accessLogProcessPlugin.getRoutePacketListener());
        agentServer.addConnectionPlugin(accessLogProcessPlugin);
    }

    /**
     * 配置prs的资源触发相关监听
     */
    private void configResourceSync(CSEngine agentServer, Integer prsNetLocation) {
        // Location 2 gets the frontend listener and location 1 the backend one, which also takes
        // the sync period; any other value registers no sync listener, so a location of 3 leaves
        // the engine without resource sync.
        if (2 == prsNetLocation) {
            //前置 -> 发送资源
            logger.info("register ConfigSyncFrontendPacketListener");
            agentServer.addRoutePacketListener(new ConfigSyncFrontendPacketListener(agentManager));
        } else if (1 == prsNetLocation) {
            //后置 -> 计算触发条件 接收资源
            logger.info("register ConfigSyncBackendPacketListener");
            // getInt is unboxed into an int here, so this property must be set when the location
            // is 1.
            int resourceSyncPeriod = appPropManager.findOne(AppPropConst.INTEGRATE_PRS_RESOURCE_SYNC_PERIOD_MILLIS).getInt();
            agentServer.addRoutePacketListener(new ConfigSyncBackendPacketListener(agentManager, resourceSyncPeriod));
        }
    }

    /**
     * 配置prs的认证相关监听
     */
    private void configPrsAuthentication(CSEngine agentServer) throws Exception {
        //prs认证功能(前后置都需要认证)
        logger.info("register PrsAuthenticationPlugin");
        // Every value goes through quick, which turns a missing property or a null value into an
        // empty string; Properties rejects null values, so passing getValue directly could throw.
        Properties props = new Properties();

        // authType is always the CSAGENT constant, and netLocation is passed as text, unlike the
        // Integer used by the other setup methods.
        props.put("auth.authType", Consts.AuthenticationType.CSAGENT.name());
        props.put("auth.netLocation", quick(AppPropConst.NETWORK_LOCATION));


        props.put("auth.syncUrl", quick(AppPropConst.INTEGRATE_PRS_AUTH_SYNC_URL));
        props.put("auth.syncPeriod", quick(AppPropConst.INTEGRATE_PRS_AUTH_SYNC_PERIOD_MILLIS));

        props.put("auth.gatewayIp", quick(AppPropConst.INTEGRATE_PRS_AUTH_GATEWAY_IP_LIST));
        props.put("auth.gatewayPort", quick(AppPropConst.INTEGRATE_PRS_AUTH_GATEWAY_PORT_LIST));
        props.put("auth.httpProxyPort", quick(AppPropConst.INTEGRATE_PRS_AUTH_HTTP_PROXY_PORT));
        props.put("auth.httpProxyIp", quick(AppPropConst.INTEGRATE_PRS_AUTH_HTTP_PROXY_HOST));
        props.put("auth.httpPort", quick(AppPropConst.INTEGRATE_PRS_AUTH_RECEIVE_HTTP_DATA_PORT));
        props.put("auth.gatewayReceivePort", quick(AppPropConst.INTEGRATE_PRS_AUTH_RECEIVE_GATEWAY_PORT));

        // The three database connections (mdp, prs, pams) each get url, driver, username and
        // password keys in the same pattern.
        props.put("auth.mdp.jdbc.url", quick(AppPropConst.INTEGRATE_PRS_AUTH_MDP_JDBC_URL));
        props.put("auth.prs.jdbc.url", quick(AppPropConst.INTEGRATE_PRS_AUTH_PRS_JDBC_URL));
        props.put("auth.pams.jdbc.url", quick(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_URL));

        props.put("auth.mdp.jdbc.driver", quick(AppPropConst.INTEGRATE_PRS_AUTH_MDP_JDBC_DRIVER));
        props.put("auth.prs.jdbc.driver", quick(AppPropConst.INTEGRATE_PRS_AUTH_PRS_JDBC_DRIVER));
        props.put("auth.pams.jdbc.driver", quick(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_DRIVER));

        props.put("auth.mdp.jdbc.username", quick(AppPropConst.INTEGRATE_PRS_AUTH_MDP_JDBC_USERNAME));
        props.put("auth.prs.jdbc.username", quick(AppPropConst.INTEGRATE_PRS_AUTH_PRS_JDBC_USERNAME));
        props.put("auth.pams.jdbc.username", quick(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_USERNAME));

        props.put("auth.mdp.jdbc.password", quick(AppPropConst.INTEGRATE_PRS_AUTH_MDP_JDBC_PASSWORD));
        props.put("auth.prs.jdbc.password", quick(AppPropConst.INTEGRATE_PRS_AUTH_PRS_JDBC_PASSWORD));
        props.put("auth.pams.jdbc.password", quick(AppPropConst.INTEGRATE_PRS_AUTH_PAMS_JDBC_PASSWORD));
        try {
            // A failure is logged and rethrown, so startup stops before the agents are added.
            agentServer.addConnectionPlugin(new PrsAuthenticationPlugin(new Configs(props)));
        } catch (Exception e) {
            logger.error("register PrsAuthenticationPlugin error", e);
            throw e;
        }
    }

    /**
     * Reads one property as text for the Configs map; a missing bean and a null value both give an
     * empty string, so callers cannot tell an unset property from an empty one.
     */
    public String quick(AppPropConst prop) {
        AppPropBean tmp = appPropManager.findOne(prop);
        if (tmp == null) {
            return "";
        }
        return tmp.getValue() == null ? "" : tmp.getValue();
    }
}
