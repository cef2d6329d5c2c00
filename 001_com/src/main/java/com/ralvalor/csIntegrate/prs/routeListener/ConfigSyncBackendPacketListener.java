package com.ralvalor.csIntegrate.prs.routeListener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralvalor.csIntegrate.prs.packet.ConfigSyncPacket;
import com.ralvalor.csIntegrate.prs.packet.LastUpdateTimeReq;
import com.ralvalor.csIntegrate.prs.packet.LastUpdateTimeResp;
import com.ralvalor.csIntegrate.prs.packet.UpdateConfigListReq;
import com.ralvalor.csIntegrate.prs.util.PrsProps;
import com.ralvalor.csagent.agentCore.AgentRoute;
import com.ralvalor.csagent.agentCore.IRoutePacketListener;
import com.ralvalor.csagent.agentCore.IWidget;
import com.ralvalor.csagent.agentCore.packet.Packet;
import com.ralvalor.csagent.agentServer.bean.AgentConfigBean;
import com.ralvalor.csagent.util.JsonUtils;
import com.ralvalor.csagent.web.port.manager.AgentManager;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend side of config sync. It periodically asks the frontend for its last update time and, if
 * the times differ, pushes the whole local agent list.
 */
public class ConfigSyncBackendPacketListener implements IRoutePacketListener, IWidget {
    private final AgentManager agentManager;
    private final AgentRoute agentRoute;
    private final PrsProps prsProps;

    /**
     * These two threads are shared by the periodic request and the response handling.
     */
    ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(2, new DefaultThreadFactory("ConfigSyncBackend"));
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public ConfigSyncBackendPacketListener(final AgentManager agentManager, final AgentRoute agentRoute, final PrsProps prsProps) {
        this.agentManager = agentManager;
        this.agentRoute = agentRoute;
        this.prsProps = prsProps;
    }

    @Override
    public boolean isReceive(final Packet packet) {
        return packet instanceof ConfigSyncPacket;
    }

    @Override
    public void onReceiveFromRoute(final Packet packet, final AgentRoute route) {
        logger.debug("收到数据包{}", packet.getClass().getName());
        // Handling runs off the route thread. Only LastUpdateTimeResp is acted on; other sync
        // packets are ignored here.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (packet instanceof LastUpdateTimeResp) {
                    try {
                        logger.debug("receive LastUpdateTimeResp from frontend listener");
                        processReceiveLastUpdateTime((LastUpdateTimeResp) packet);
                    } catch (Exception e) {
                        logger.error("处理收到的LastUpdateTimeResp出错!", e);
                    }
                }
            }
        });
    }

    private void processReceiveLastUpdateTime(final LastUpdateTimeResp packet) throws JsonProcessingException {
        // A null remote time throws NullPointerException on unboxing, which run() logs.
        long remoteTime = packet.getLastUpdateTime();
        long localTime = agentManager.getAgentConfigLastUpdateTime();
        // Any difference triggers a push, not only an older remote time, so the backend list
        // always wins.
        if (localTime != remoteTime) {
            logger.info("本地与远程更新时间不一致，开始同步！local:{},remote:{}", localTime, remoteTime);
            List<AgentConfigBean> list = agentManager.queryAgentList();
            String content = JsonUtils.toJsonStr(list);
            UpdateConfigListReq req = new UpdateConfigListReq();
            // The frontend saves this time after applying the list, so the next poll matches and
            // nothing is resent.
            req.setLastUpdateTime(localTime);
            req.setConfigListString(content);
            logger.debug("send UpdateConfigListReq({}) to frontend listener", list.size());
            agentRoute.send(req);
        } else {
            logger.debug("time same, no need update!");
        }
    }

    @Override
    public void shutdown() throws Exception {
        executorService.shutdownNow();
    }

    @Override
    public void startup() throws Exception {
        long syncPeriod = prsProps.getPrsSyncPeriod();
        logger.info("SyncService startup , sync period is {} {}", syncPeriod, TimeUnit.MILLISECONDS.name());

        // The first request goes out after 30 s, then one every syncPeriod ms. A zero or negative
        // period makes scheduleAtFixedRate throw IllegalArgumentException. An exception escaping
        // run() would stop all later runs.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                logger.debug("Send LastUpdateTimeReq to frontend listener");
                // While the route is down the tick is skipped, not retried before the next period.
                if (agentRoute.isAvailable()) {
                    agentRoute.send(new LastUpdateTimeReq());
                } else {
                    logger.warn("agentRoute is not available!");
                }

            }
        }, TimeUnit.SECONDS.toMillis(30), syncPeriod, TimeUnit.MILLISECONDS);
    }
}
