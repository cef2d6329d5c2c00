/*
 * Runs the backend side of a periodic configuration sync with a frontend listener over the agent
 * route. init starts a scheduler that sends a LastUpdateTimeReq after 30 seconds and then every
 * resouceSyncPeriod milliseconds, but only while the route's swap link is connected. Replies
 * arrive in onReceiveFromRoute and are handled on the same scheduler. When the frontend's time
 * differs from the local one, the local PRS-group agent parameters are serialized and sent back as
 * an UpdateConfigListReq carrying the local time. init must precede onReceiveFromRoute and close,
 * which both use the executor it creates.
 */
package com.ralvalor.csagent.webui.functions.prs.routeListener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.engine.AgentRoute;
import com.ralvalor.csagent.engine.IRoutePacketListener;
import com.ralvalor.csagent.engine.packet.Packet;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.utils.AgentGroup;
import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.csagent.webui.functions.prs.packet.ConfigSyncPacket;
import com.ralvalor.csagent.webui.functions.prs.packet.LastUpdateTimeReq;
import com.ralvalor.csagent.webui.functions.prs.packet.LastUpdateTimeResp;
import com.ralvalor.csagent.webui.functions.prs.packet.UpdateConfigListReq;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSyncBackendPacketListener implements IRoutePacketListener {

    private final AgentManager agentManager;
    /**
     * Period in milliseconds for scheduleAtFixedRate, which throws IllegalArgumentException for
     * zero or negative values.
     */
    private final int resouceSyncPeriod;


    public ConfigSyncBackendPacketListener(AgentManager agentManager, int resouceSyncPeriod) {
        this.agentManager = agentManager;
        this.resouceSyncPeriod = resouceSyncPeriod;
    }

    @Override
    public boolean isReceive(Packet packet) {
        return packet instanceof ConfigSyncPacket;
    }

    /**
     * Created by init and cleared by close; besides the periodic request, it also runs reply
     * handling so the route thread returns at once.
     */
    ScheduledThreadPoolExecutor executorService;

    private Logger logger = LoggerFactory.getLogger(this.getClass());


    @Override
    public void init(final AgentRoute agentRoute) {
        executorService = new ScheduledThreadPoolExecutor(2, new DefaultThreadFactory("ConfigSyncBackend"));
        logger.info("SyncService startup , sync period is {} {}", resouceSyncPeriod, TimeUnit.MILLISECONDS.name());
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Recorded before the connection check, so it shows the last attempt rather than
                // the last successful send.
                PrsModuleStatus.ResourceSync_LastScheduleTime.setTime(System.currentTimeMillis());
                logger.debug("Send LastUpdateTimeReq to frontend listener");
                if (agentRoute.isSwapConnected()) {
                    agentRoute.send(new LastUpdateTimeReq());
                } else {
                    logger.warn("agentRoute is not available!");
                }

            }
        }, 30000L, resouceSyncPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        executorService.shutdownNow();
        executorService = null;
    }

    @Override
    public void onReceiveFromRoute(final Packet packet, final AgentRoute agentRoute) {
        logger.debug("收到数据包{}", packet.getClass().getName());
        // Stamped for every delivered packet, including types other than LastUpdateTimeResp that
        // the task then ignores.
        PrsModuleStatus.ResourceSync_ReceiveLastPacketTime.setTime(System.currentTimeMillis());
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (packet instanceof LastUpdateTimeResp) {
                    try {
                        logger.debug("receive LastUpdateTimeResp from frontend listener");
                        processReceiveLastUpdateTime((LastUpdateTimeResp) packet, agentRoute);
                    } catch (Exception e) {
                        logger.error("处理收到的LastUpdateTimeResp出错!", e);
                    }
                }
            }
        });
    }


    @Override
    public void routeSwapDisconnected() {
    }


    private void processReceiveLastUpdateTime(LastUpdateTimeResp packet, AgentRoute agentRoute) throws JsonProcessingException {
        long remoteTime = packet.getLastUpdateTime();
        long localTime = agentManager.getAgentParamLastUpdateTime();
        // Shows the local time even when the times match and nothing is sent.
        PrsModuleStatus.ResourceSync_ResourceLastUpdateTime.setTime(localTime);
        // Any difference triggers a push, whether the remote time is older or newer; e.g. local
        // 5000 against remote 4000 or 6000 both send the list.
        if (localTime != remoteTime) {
            logger.info("本地与远程更新时间不一致，开始同步！local:{},remote:{}", localTime, remoteTime);
            List<AgentParam> list = Lists.newArrayList(Iterables.filter(agentManager.getAgentParamList(), new Predicate<AgentParam>() {
                @Override
                public boolean apply(AgentParam input) {
                    return input.getBelongGroup() == AgentGroup.PRS;
                }
            }));
            String content = JsonUtils.toJsonStr(list);
            UpdateConfigListReq req = new UpdateConfigListReq();
            // The frontend stores this time once it has applied the list, so the next round's
            // times match and no further push follows.
            req.setLastUpdateTime(localTime);
            req.setConfigListString(content);
            logger.debug("send UpdateConfigListReq({}) to frontend listener", list.size());
            agentRoute.send(req);
        } else {
            logger.debug("time same, no need update!");
        }
    }
}
