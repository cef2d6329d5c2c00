package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.packet.DataPacket;
import com.ralvalor.csagent.agentCore.packet.FeedbackPacket;

/**
 * Packet链接回调监听接口
*/
public interface IConnPacketListener {

    /**
     * 链接接收到对端数据后的回调
     * @param conn
     * @param packet
     */
    void receivePartnerData(final AgentConnection conn, final DataPacket packet);

    /**
     * 链接断开时的回调，如果是frontend connection 关闭，需要通过route发送回第一个被close的channel上去
     * @param conn
     * @param packet
     */
    void onPartnerConnectClose(final AgentConnection conn, final FeedbackPacket packet);

    /**
     * 链接发生异常时，发送backend链接是否存在，不存在则开始创建，否则丢弃该异常
     * @param conn
     * @param packet
     */
    void onPartnerConnectFailure(final AgentConnection conn, final FeedbackPacket packet);

    /**
     * 链接成功时，发送提醒
     * @param conn
     * @param packet
     */
    void onPartnerConnectSuccess(final AgentConnection conn, final FeedbackPacket packet);

    /**
     * 链接发送数据发送失败时监听
     * @param conn
     * @param packet
     */
    void onPartnerWriteFailure(final AgentConnection conn, final FeedbackPacket packet);

    /**
     * 链接发送数据发送成功时监听
     * @param conn
     * @param packet
     */
    void onPartnerWriteSuccess(final AgentConnection conn, final FeedbackPacket packet);

}
