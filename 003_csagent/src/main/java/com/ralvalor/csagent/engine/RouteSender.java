/*
 * Sends packets from one source to an AgentRoute, stamping each ChannelPacket with the local-route
 * flag and the source first. It records the time of the last send attempt, which starts as the
 * construction time.
 */
package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.consts.PacketSource;
import com.ralvalor.csagent.engine.packet.ChannelPacket;

/**
 * 发送数据到路由的中转
 * 记录最近一次数据的发送时间
 *
 */
public class RouteSender {
    private long latestSendTime;
    private final boolean isRouteLocal;
    private final PacketSource packetSource;
    private final AgentRoute route;

    public RouteSender(AgentRoute route, PacketSource packetSource, boolean isRouteLocal) {
        this.route = route;
        this.isRouteLocal = isRouteLocal;
        this.packetSource = packetSource;
        this.latestSendTime = System.currentTimeMillis();
    }

    public long getLatestSendTime() {
        return latestSendTime;
    }

    public boolean sendToRoute(ChannelPacket one) {
        // The time is updated before the route checks, so refused or failed sends also count as
        // activity.
        this.latestSendTime = System.currentTimeMillis();
        one.setLocal(isRouteLocal);
        one.setSource(packetSource);

        // A null route or an unavailable one returns false without sending.
        if (route != null) {
            if (route.isAvailable(one)) {//数据交换可能是关闭的
                return route.send(one);
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean isRouteLocal() {
        return isRouteLocal;
    }
}
