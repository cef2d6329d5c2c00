/*
 * Builds and wires the three engine parts and gives callers the only way to reach them. startup()
 * creates an AgentRoute from swapConfig and starts it, then creates and starts an AgentBackend and
 * an AgentFrontend with the shared engineParams, and registers each one's route packet listener on
 * the route. Most agent, listener and plugin calls first pass checkStartup(), so they throw
 * IllegalStateException until startup() has run and again after shutdown() has cleared the fields.
 * The config and params objects live as long as the engine, so settings made through their getters
 * before startup() are the ones the parts receive.
 */
package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.engine.bean.DataSwapStatus;
import com.ralvalor.csagent.engine.bean.EngineParams;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import io.netty.util.concurrent.Future;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 入口，外部不能直接创建Route和NIO，只能通过CSEngine进行交互
 *
 */
public class CSEngine implements IWidget<Future> {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private AgentRoute agentRoute;//路由
    private AgentFrontend agentFrontend;//代理前端，管理agent
    private AgentBackend agentBackend;//代理后端

    /**
     * Passed to the AgentRoute that each startup() builds; the same instance is reused across
     * restarts.
     */
    private final SwapConfig swapConfig = new SwapConfig();

    /**
     * Shared by the backend, the frontend and the frontend's port listening, so all of them see
     * the same settings.
     */
    private final EngineParams engineParams = new EngineParams();

    public AgentFrontend getAgentFrontend() {
        return agentFrontend;
    }

    public AgentBackend getAgentBackend() {
        return agentBackend;
    }

    /**
     * agent下的所有连接数
     *
     * @param id agent的id
     * @return 连接数
     */
    public int connectionCountUnderAgent(String id) {
        // An unknown id returns 0, which looks the same as a known agent that has no connections.
        checkStartup();
        Agent agentService = agentFrontend.getAgentService(id);
        if (agentService != null) {
            return agentService.getConnectionCount();
        }
        return 0;
    }

    /**
     * agent下已连接上的个数
     *
     * @param id agent的id
     * @return 个数
     */
    public int connectedCountUnderAgent(String id) {
        checkStartup();
        Agent agentService = agentFrontend.getAgentService(id);
        if (agentService != null) {
            return agentService.getConnectedCount();
        }
        return 0;
    }

    /**
     * 获取Swap连接状态信息
     *
     * @return 连接状态
     */
    public DataSwapStatus getSwapStatus() {
        DataSwapStatus rst = new DataSwapStatus();
        SwapManager swapManager = agentRoute != null ? agentRoute.getSwapManager() : null;
        // If the engine is not started, or the swap manager is missing or not connected,
        // placeholder values are returned instead of addresses.
        if (swapManager != null && swapManager.isSwapConnected()) {
            rst.setConnected(true);
            rst.setMode(swapManager.getMode());
            rst.setLocalAddress(swapManager.localAddress().toString());
            rst.setRemoteAddress(swapManager.remoteAddress().toString());
        } else {
            rst.setConnected(false);
            rst.setMode("None");
            rst.setLocalAddress("无");
            rst.setRemoteAddress("无");
        }
        return rst;
    }

    public void addAgent(AgentMeta agentMeta) throws Exception {
        // The log line is written before checkStartup(), so it also appears for a call that then
        // throws.
        logger.info("start agent : {}", agentMeta.toString());
        checkStartup();
        agentFrontend.addAgentService(agentMeta);
    }

    /**
     * Only the frontend and route are checked; isRunning() additionally requires the backend.
     */
    private void checkStartup() {
        if (agentFrontend == null || agentRoute == null) {
            throw new IllegalStateException("CSEngine is not startup");
        }
    }

    public void removeAgent(String agentId) throws Exception {
        checkStartup();
        agentFrontend.removeAgentService(agentId);
    }

    /**
     * 添加路由报文监听
     *
     * @param listener
     */
    public void addRoutePacketListener(IRoutePacketListener listener) {
        checkStartup();
        agentRoute.addPacketListener(listener);
    }

    /**
     * 取消路由报文监听
     *
     * @param listener
     */
    public void removeRoutePacketListener(IRoutePacketListener listener) {
        checkStartup();
        agentRoute.removePacketListener(listener);
    }

    public void addConnectionPlugin(IConnectionPlugin connectionPlugin) {
        checkStartup();
        agentFrontend.addConnectionPlugin(connectionPlugin);
    }

    public void removeConnectionPlugin(IConnectionPlugin connectionPlugin) {
        checkStartup();
        agentFrontend.removeConnectionPlugin(connectionPlugin);
    }

    public SwapConfig getSwapConfig() {
        return swapConfig;
    }

    /**
     * 系统参数，需要在startup前设置
     *
     * @return
     */
    public EngineParams getEngineParams() {
        return engineParams;
    }

    @Override
    public Future startup() throws Exception {
        logger.info("start CSEngine");
        // The route is built first because both listeners below are registered on it.
        agentRoute = new AgentRoute(swapConfig);
        // The returned future is the route's swap connection; the backend and frontend startups
        // below are called directly and their results are not returned.
        Future startup = agentRoute.startup();//连接Swap

        agentBackend = new AgentBackend(engineParams);
        agentBackend.startup();
        // The backend's listener is registered before the frontend's, so the route holds them in
        // that order.
        agentRoute.addPacketListener(agentBackend.getRoutePacketListener());

        agentFrontend = new AgentFrontend(engineParams);
        agentFrontend.startup();
        agentRoute.addPacketListener(agentFrontend.getRoutePacketListener());

        return startup;
    }

    @Override
    public void shutdown() {
        // Stops the frontend first, then the route, then the backend. A failure in one is logged
        // and the rest still shut down. The fields are then cleared, so isRunning() turns false and
        // the next startup() builds new ones.
        for (IWidget widget : Arrays.asList(agentFrontend, agentRoute, agentBackend)) {
            if (widget != null) {
                try {
                    widget.shutdown();
                } catch (Exception e) {
                    logger.error("Shutdown {} error", widget.getClass().getSimpleName(), e);
                }
            }
        }
        agentFrontend = null;
        agentRoute = null;
        agentBackend = null;
    }

    @Override
    public boolean isRunning() {
        // True only between a startup() that set all three parts and the next shutdown().
        return agentFrontend != null && agentRoute != null && agentBackend != null;
    }


    public boolean hasAgent(String agentId) {
        checkStartup();
        return agentFrontend.getAgentService(agentId) != null;
    }

    /**
     * 更新Agent参数，未重新应用
     *
     * @param meta 新的Agent配置信息
     * @throws Exception
     */
    public void updateAgentMeta(AgentMeta meta) throws Exception {
        checkStartup();
        // Stores the new settings only; reApplyAgentMeta(id) must be called afterwards for the
        // agent to use them.
        agentFrontend.updateAgentMeta(meta);
    }

    public AgentMeta getAgentMeta(String agentId) {
        checkStartup();
        Agent agentService = agentFrontend.getAgentService(agentId);
        if (agentService != null) {
            return agentService.getAgentMeta();
        } else {
            return null;
        }
    }

    /**
     * 将最新的AgentMeta设置生效
     *
     * @param agentId
     */
    public void reApplyAgentMeta(String agentId) {
        checkStartup();
        Agent agentService = agentFrontend.getAgentService(agentId);
        if (agentService != null) {
            // An unknown id is ignored silently, with no exception and no return value to show it.
            agentService.applyNewConfig();
        }
    }

    public boolean isAvailable(String agentId) {
        checkStartup();
        Agent agentService = agentFrontend.getAgentService(agentId);
        if (agentService != null) {
            // A locally routed agent counts as available even while the swap is down; any other
            // agent is available only while the route reports the swap connected. Example: local
            // agent, swap down → true; non-local agent, swap down → false.
            return agentService.isRouteLocal() || agentRoute.isSwapConnected();
        }
        return false;
    }
}
