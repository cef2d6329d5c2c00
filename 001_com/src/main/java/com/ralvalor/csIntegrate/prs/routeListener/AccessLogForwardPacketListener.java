package com.ralvalor.csIntegrate.prs.routeListener;

import com.ralvalor.csIntegrate.prs.bean.AccessLogBean;
import com.ralvalor.csIntegrate.prs.manager.AccessLogManager;
import com.ralvalor.csIntegrate.prs.packet.AccessLogPacket;
import com.ralvalor.csagent.agentCore.AgentRoute;
import com.ralvalor.csagent.agentCore.IRoutePacketListener;
import com.ralvalor.csagent.agentCore.packet.Packet;
import com.ralvalor.csagent.util.JsonUtils;

/**
 * Stores access logs that plugins without a local store forwarded over the route.
 */
public class AccessLogForwardPacketListener implements IRoutePacketListener {

    private final AccessLogManager storeService;

    public AccessLogForwardPacketListener(final AccessLogManager storeService) {
        this.storeService = storeService;
    }

    @Override
    public boolean isReceive(final Packet packet) {
        return packet instanceof AccessLogPacket;
    }

    @Override
    public void onReceiveFromRoute(final Packet packet, final AgentRoute route) {
        if (packet instanceof AccessLogPacket) {
            AccessLogPacket log = (AccessLogPacket) packet;
            AccessLogBean accessLogBean = JsonUtils.readValue(log.getPayload(), AccessLogBean.class);
            // A null parse result is dropped rather than stored.
            if (accessLogBean != null) {
                storeService.offer(accessLogBean);
            }
        }
    }
}
