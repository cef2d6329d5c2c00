package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.packet.Packet;

/**
 * 路由连接的监听接口
 *
 */
public interface IRoutePacketListener {
    /**
     * 从路由收到消息
     * @param packet 报文
     * @param agentRoute 路由
     */
    void onReceiveFromRoute(Packet packet, AgentRoute agentRoute);

    /**
     * 路由连接断开了
     */
    void routeSwapDisconnected();

    /**
     * 这个路由消息是否应该被接受被处理
     * @param packet
     * @return
     */
    boolean isReceive(Packet packet);

    /**
     * 初始化
     * @param agentRoute
     */
    void init(AgentRoute agentRoute);

    /**
     * 关闭
     */
    void close();
}
