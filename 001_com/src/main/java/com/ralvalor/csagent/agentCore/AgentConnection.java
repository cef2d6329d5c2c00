package com.ralvalor.csagent.agentCore;

import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.DataPacket;
import com.ralvalor.csagent.agentCore.packet.FeedbackPacket;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 底层连接
 */
public abstract class AgentConnection {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final Channel channel;
    private final String id;

    protected volatile boolean partnerClosed = false;

    private IConnPacketListener connPacketListener;

    public AgentConnection(String id, Channel channel) {
        this.id = id;
        this.channel = channel;
        // Called from the constructor, before subclass fields are initialised, so implementations
        // must not depend on their own instance state.
        this.connPacketListener = newConnPacketListener();
    }

    public abstract void applyNewConfig();

    public Channel channel() {
        return channel;
    }

    public void close() {
        channel.close();
    }

    /**
     * Assumes the remote address is an InetSocketAddress; getHostName may perform a reverse DNS
     * lookup.
     */
    public String getRemoteAddress() {
        return ((InetSocketAddress) channel.remoteAddress()).getHostName();
    }

    public Integer getRemotePort() {
        return ((InetSocketAddress) channel.remoteAddress()).getPort();
    }

    public String id() {
        return id;
    }

    public abstract Boolean isRouteLocal();

    protected abstract IConnPacketListener newConnPacketListener();

    /**
     * Feedback codes: 1 close, 2 connect failure, 3 connect success, 4 write failure, 5 write
     * success. Other codes and other packet kinds are ignored.
     */
    public final void onReceiveFromRoute(ChannelPacket packet) {
        if (packet instanceof FeedbackPacket) {
            FeedbackPacket feedback = (FeedbackPacket) packet;
            byte feedbackType = feedback.getType();

            if (feedbackType == FeedbackPacket.CONNECT_FAILURE) {
                logger.debug("feedback: connect failure");
                connPacketListener.onPartnerConnectFailure(this, feedback);
            } else if (feedbackType == FeedbackPacket.WRITE_SUCCESS) {
                logger.debug("feedback: write data success");
                connPacketListener.onPartnerWriteSuccess(this, feedback);
            } else if (feedbackType == FeedbackPacket.WRITE_FAILURE) {
                logger.debug("feedback: write data failure");
                connPacketListener.onPartnerWriteFailure(this, feedback);
            } else if (feedbackType == FeedbackPacket.CONNECT_CLOSE) {
                logger.debug("feedback: connection close");
                connPacketListener.onPartnerConnectClose(this, feedback);
            } else if (feedbackType == FeedbackPacket.CONNECT_SUCCESS) {
                logger.debug("feedback: connect success");
                connPacketListener.onPartnerConnectSuccess(this, feedback);
            }

        } else if (packet instanceof DataPacket) {
            DataPacket data = (DataPacket) packet;
            logger.debug("feedback: data {} byte", data.getData().length);
            connPacketListener.receivePartnerData(this, data);
        }
    }
}
