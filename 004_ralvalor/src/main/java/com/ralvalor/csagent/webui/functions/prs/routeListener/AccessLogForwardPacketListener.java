/*
 * Receives access log packets from the agent route and parses their JSON payload back into
 * entries. It then hands those entries to the store manager. The constructor starts the manager if
 * it is not already running, and close shuts it down, so this listener drives the manager's
 * lifecycle.
 */
package com.ralvalor.csagent.webui.functions.prs.routeListener;

import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.csagent.engine.AgentRoute;
import com.ralvalor.csagent.engine.IRoutePacketListener;
import com.ralvalor.csagent.engine.packet.Packet;
import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.csagent.webui.functions.prs.bean.AccessLogBean;
import com.ralvalor.csagent.webui.functions.prs.manager.AccessLogManager;
import com.ralvalor.csagent.webui.functions.prs.packet.AccessLogPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogForwardPacketListener implements IRoutePacketListener {
    public static final Logger LOGGER = LoggerFactory.getLogger(AccessLogForwardPacketListener.class);

    private final AccessLogManager storeService;

    public AccessLogForwardPacketListener(AccessLogManager storeService) throws Exception {
        this.storeService = storeService;
        // Skipping startup when already running avoids creating a second executor and DAO on a
        // shared manager.
        if (!storeService.isRunning()) {
        	storeService.startup();
        }
    }

    @Override
    public boolean isReceive(Packet packet) {
        return packet instanceof AccessLogPacket;
    }

    @Override
    public void init(AgentRoute agentRoute) {
    }

    @Override
    public void close() {
        try {
            storeService.shutdown();
        } catch (Exception e) {
            LOGGER.error("AccessLogManager shutdown error!", e);
        }
    }

    @Override
    public void onReceiveFromRoute(Packet packet, AgentRoute agentRoute) {
        // Counted before the type check, so every packet delivered here is included.
        PrsModuleStatus.AccessLog_ReceiveCount.increment();
        if (packet instanceof AccessLogPacket) {
            AccessLogPacket log = (AccessLogPacket) packet;
            AccessLogBean accessLogBean = JsonUtils.readValue(log.getPayload(), AccessLogBean.class);
            // A null parse result is skipped; offer's result is ignored, so an entry is also
            // dropped silently when the queue is full.
            if (accessLogBean != null) {
                storeService.offer(accessLogBean);
            }
        }
    }

    @Override
    public void routeSwapDisconnected() {

    }
}
