/*
 * Starts and stops the agent engine from stored application properties. startup does nothing while
 * the engine runs; otherwise it copies property values into the engine's own EngineParams and
 * SwapConfig objects and starts the engine. It then attaches, in order, the IP interception
 * plugin, the optional PRS integration and every agent from AgentManager. shutdown and isRunning
 * delegate to CSEngine, and AppInitialization calls startup only once configuration is ready and
 * logs any exception it throws.
 */
package com.ralvalor.csagent.webui.base.listener;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.engine.IWidget;
import com.ralvalor.csagent.engine.bean.EngineParams;
import com.ralvalor.csagent.webui.base.bean.DefaultAgentMeta;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.manager.AppPropConst;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.base.plugins.IpIntercepterPlugin;
import com.ralvalor.csagent.webui.functions.prs.PrsIntegration;

import java.util.Collections;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * CSAgent 服务启动,停止.
 */
@Service
public class CSAgentServer implements IWidget<Void> {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private AgentManager agentManager;
    @Autowired
    private CSEngine csEngine;

    @Resource
    private AppPropManager appPropManager;

    @Resource
    private PrsIntegration prsIntegration;

    @Override
    public void shutdown() {
        logger.info("^停止 CSAgentServer!");
        this.csEngine.shutdown();
        logger.info("$停止 CSAgentServer!");
    }

    @Override
    public boolean isRunning() {
        return this.csEngine.isRunning();
    }

    // !在AppInitialization中启动.
    @Override
    public Void startup() throws Exception {
        // Guards against a second start: a repeated call returns null without touching parameters,
        // plugins or agents.
        if (this.isRunning()) {
            logger.info("CSAgentServer is running!!!");
            return null;
        }

        logger.info("start CSAgentServer");

        // !初始化前置机网络引擎参数
        EngineParams engineParams = csEngine.getEngineParams();
        // Parameters are written in place on objects fetched from the engine, so both init calls
        // must run before csEngine.startup().
        initEngineParams(engineParams);

        // !初始化交换参数
        SwapConfig swapConfig = csEngine.getSwapConfig();
        initSwapConfig(swapConfig);

        // !启动前置机引擎
        csEngine.startup();

        // !挂上csengine ip 拦截
        csEngine.addConnectionPlugin(new IpIntercepterPlugin());

        // Only the exact value 1 enables PRS; any other value, including 0, leaves it disabled.
        if (appPropManager.findOne(AppPropConst.INTEGRATE_PRS_ENABLE).getInt() == 1) {
            logger.info("enable integrate prs");
            prsIntegration.config(agentManager, csEngine);
        } else {
            logger.info("disable integrate prs");
        }

        // !添加所有Agent
        for (DefaultAgentMeta one : agentManager.getAgentMetaList()) {
            this.csEngine.addAgent(one);
        }

        logger.info("###################################################");
        logger.info("####### CSAgent Service Start Success !!!! ########");
        logger.info("###################################################");
        return null;
    }

    private EngineParams initEngineParams(EngineParams engineParams) {
        // Header replacement is on only when the property is 1, but the User-Agent entry is put
        // into the replace map either way, overwriting any earlier value for that key.
        engineParams.setHttpHeaderReplaceEnable(
                appPropManager.findOne(AppPropConst.AGENT_HTTP_HEADER_REPLACE_ENABLE).getInt() == 1 ? true : false);
        engineParams.getHttpHeaderReplaceMap().put("User-Agent",
                appPropManager.findOne(AppPropConst.AGENT_HTTP_HEADER_USER_AGENT).getValue());
        engineParams.setConnectTimeoutMillis(appPropManager.findOne(AppPropConst.AGENT_CONNECT_TIMEOUT_MILLIS).getInt());
        engineParams.setConnectIdleMillis(appPropManager.findOne(AppPropConst.AGENT_CONNECTION_IDLE_MAX_MILLIS).getInt());
        return engineParams;
    }

    /**
     * 初始化数据交换模块参数
     */
    private SwapConfig initSwapConfig(SwapConfig swapConfig) {
        //网络位置与通道方向一致时为服务模式，否则为客户模式。
        Integer networkLocation = appPropManager.findOne(AppPropConst.NETWORK_LOCATION).getInt();
        Integer networkDirection = appPropManager.findOne(AppPropConst.NETWORK_CHANNEL_DIRECTION).getInt();
        // Both values must be positive; a missing or non-positive one makes Assert throw
        // IllegalArgumentException naming the property, which propagates out of startup before the
        // engine starts.
        Assert.isTrue(networkLocation != null && networkLocation > 0, AppPropConst.NETWORK_LOCATION.name() + " not set!");
        Assert.isTrue(networkDirection != null && networkDirection > 0, AppPropConst.NETWORK_CHANNEL_DIRECTION.name() + " not set!");
        // Example: location 1 with direction 2 gives Client mode, and location 2 with direction 2
        // gives Server mode.
        if (!networkLocation.equals(networkDirection)) {
            swapConfig.setManagerMode(SwapManager.Mode.Client);
        } else {
            swapConfig.setManagerMode(SwapManager.Mode.Server);
        }
        // The opposite IP and port are set in both modes: the client connects to them, the http
        // server listens on that port.
        String serverIp = appPropManager.findOne(AppPropConst.NETWORK_DEST_HOST).getValue();
        Integer serverPort = appPropManager.findOne(AppPropConst.NETWORK_DEST_PORT).getInt();
        swapConfig.setDestHost(serverIp);
        swapConfig.setDestPort(serverPort);
        // The local port defaults to the destination port; the FTP simplex branch below overrides
        // it with its own local port.
        swapConfig.setLocalPort(serverPort);
        swapConfig.setSrcPort(appPropManager.findOne(AppPropConst.NETWORK_SRC_PORT).getInt());
        // ftp单向通信: 本地ftp服务器(端口、账号)接收，向对端ftp服务器(账号)发送
        int communicationType = appPropManager.findOne(AppPropConst.COMMUNICATION_TYPE).getInt();
        swapConfig.setCommunicationType(communicationType);
        // In FTP simplex mode the local side gets exactly one account, built as a single-entry map
        // from the local username to its password, and the destination credentials are set for
        // sending.
        if (communicationType == SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX) {
            swapConfig.setLocalPort(appPropManager.findOne(AppPropConst.NETWORK_LOCAL_PORT).getInt());
            swapConfig.setLocalAccounts(Collections.singletonMap(appPropManager.findOne(AppPropConst.NETWORK_LOCAL_USERNAME).getValue(),
                    appPropManager.findOne(AppPropConst.NETWORK_LOCAL_PASSWORD).getValue()));
            swapConfig.setDestUsername(appPropManager.findOne(AppPropConst.NETWORK_DEST_USERNAME).getValue());
            swapConfig.setDestPassword(appPropManager.findOne(AppPropConst.NETWORK_DEST_PASSWORD).getValue());
        }
        // 设置请求间隔合并阈值
        swapConfig.setHttpRequestInterval(appPropManager.findOne(AppPropConst.SWAP_REQUEST_MAX_INTERVAL_MILLIS).getInt());
        // 设置数据发送阈值
        swapConfig.setHttpDataCountMax(appPropManager.findOne(AppPropConst.SWAP_HTTP_DATA_MAX_COUNT).getInt());

        return swapConfig;
    }
}
