package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.packet.Packet;

/**
 *  Packet路由的接口
 */
public interface IRoutePacketListener {

    /**
     * 当获取到Route中packet时的回调
     * @param packet
     * @param agentRoute
     */
    void onReceiveFromRoute(final Packet packet, final AgentRoute agentRoute);

    /**
     * 返回当前route所需的packet
     * @param packet
     */
    boolean isReceive(final Packet packet);
}
