package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;

/**
 * 连接包监听
 *  后端连接业务服务的时候采用主动连接,所以涉及到连接的事件
 */
public interface IConnPacketListener {

    /**
     * 服务端连接成功
     *
     * @param connection
     * @param packet
     */
    void onPartnerConnectSuccess(AgentConnection connection, FeedbackPacket packet);

    /**
     * 服务端连接失败
     *
     * @param connection
     * @param packet
     */
    void onPartnerConnectFailure(AgentConnection connection, FeedbackPacket packet);

    /**
     * 服务端写成功
     *
     * @param connection
     * @param packet
     */
    void onPartnerWriteSuccess(AgentConnection connection, FeedbackPacket packet);

    /**
     * 服务端写失败
     *
     * @param connection
     * @param packet
     */
    void onPartnerWriteFailure(AgentConnection connection, FeedbackPacket packet);

    /**
     * 服务端关闭了连接
     *
     * @param connection
     * @param packet
     */
    void onPartnerConnectClose(AgentConnection connection, FeedbackPacket packet);

    /**
     * 服务端向客户端发送了消息
     *  服务端指后端服务
     *
     * @param connection
     * @param packet
     */
    void receivePartnerData(AgentConnection connection, DataPacket packet);

}
