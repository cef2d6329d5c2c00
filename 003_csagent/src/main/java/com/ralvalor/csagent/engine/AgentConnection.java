/*
 * Base for one forwarded connection: it pairs a Netty channel with a channel id and a RouteSender,
 * tracks whether the partner side is open or closed from feedback packets, and closes itself
 * through checkTimeout when neither sending nor receiving has happened within an interval. Packets
 * from the route enter through the final onReceiveFromRoute, which stamps the receive time and
 * passes feedback by type, and data, to the IConnPacketListener each subclass supplies. Subclasses
 * also define closing, config reloads and the remote address.
 */
package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行时，与一个agent相关联的一系列连接中的一个连接用例
 * 不可序列化。
 */
public abstract class AgentConnection {

    /**
     * Starts at init, moves to open on CONNECT_SUCCESS and to closed on connect failure, bind
     * failure or close; the public mark methods allow any move.
     */
    enum PartnerState {
        init, open, closed
    }

    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final Channel channel;
    private final String id;

    /**
     * Volatile so a state written on one thread is seen by checks on another.
     */
    private volatile PartnerState partnerState;
    private IConnPacketListener connPacketListener;

    private Set<IConnectionPlugin> connectionPlugins;

    /**
     * Starts at construction time, so a new connection gets a full interval before the sweep can
     * close it.
     */
    private long latestReceiveTime = System.currentTimeMillis();

    protected final RouteSender routeSender;

    protected boolean isPartnerClosed() {
        return partnerState == PartnerState.closed;
    }

    protected boolean isPartnerOpen() {
        return partnerState == PartnerState.open;
    }

    public void markPartnerOpen() {
        partnerState = PartnerState.open;
    }

    public void markPartnerClosed() {
        partnerState = PartnerState.closed;
    }

    /**
     * 连接数据超时checker
     */
    boolean checkTimeout(long interval) {
        long now = System.currentTimeMillis();
        // The later of last send and last receive counts. Example: interval 30000, last send 1000,
        // last receive 5000, now 35000 gives 35000 - 5000 = 30000, which meets the limit, so the
        // connection closes and true is returned.
        long checkTime = Math.max(routeSender.getLatestSendTime(), this.latestReceiveTime);
        if (now - checkTime >= interval) {
            logger.info("connection timeout , will close ! {}", id());
            closeSync();
            return true;
        } else {
            return false;
        }
    }

    RouteSender getRouteSender() {
        return routeSender;
    }


    public Set<IConnectionPlugin> getConnectionPlugins() {
        // Never null: an unset or null plugin set reads as an empty immutable set.
        if (connectionPlugins != null) {
            return connectionPlugins;
        } else {
            return Collections.emptySet();
        }
    }

    public AgentConnection(String id, Channel channel, RouteSender routeSender) {
        this.id = id;
        this.channel = channel;
        this.routeSender = routeSender;
        // Called from the base constructor, so the subclass's own constructor body and field
        // initialisers have not run yet; the listener must not depend on them.
        this.connPacketListener = newConnPacketListener();

        partnerState = PartnerState.init;
    }

    public abstract void applyNewConfig();

    public Channel channel() {
        return channel;
    }

    public abstract void closeSync();

    /**
     * Both getters cast the channel's remote address, so they presume a connected channel whose
     * address is an InetSocketAddress; getHostName may need a reverse name lookup.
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

    protected abstract IConnPacketListener newConnPacketListener();

    /**
     * 连接接收到远程端的对应消息
     */
    public final void onReceiveFromRoute(final ChannelPacket packet) {
        // Stamped for every packet, including feedback types that are then ignored.
        latestReceiveTime = System.currentTimeMillis();

        if (packet instanceof FeedbackPacket) {
            FeedbackPacket feedback = (FeedbackPacket) packet;
            byte feedbackType = feedback.getType();
            // Feedback types other than 1 to 6 are ignored here. A UDP bind failure (6) is reported
            // like a connect failure.
            if (feedbackType == FeedbackPacket.CONNECT_FAILURE || feedbackType == FeedbackPacket.BIND_FAILURE) {
                //连接远程失败，客户端关闭
                markPartnerClosed();
                logger.trace("feedback: connect failure");
                // Partner state is marked before the listener runs, so the listener already sees
                // the new state.
                connPacketListener.onPartnerConnectFailure(this, feedback);
            } else if (feedbackType == FeedbackPacket.WRITE_SUCCESS) {
                //数据写入成功反馈
                logger.trace("feedback: write data success");
                connPacketListener.onPartnerWriteSuccess(this, feedback);
            } else if (feedbackType == FeedbackPacket.WRITE_FAILURE) {
                //数据写入失败反馈
                logger.trace("feedback: write data failure");
                connPacketListener.onPartnerWriteFailure(this, feedback);
            } else if (feedbackType == FeedbackPacket.CONNECT_CLOSE) {
                //连接关闭反馈
                markPartnerClosed();
                logger.trace("feedback: connection close");
                connPacketListener.onPartnerConnectClose(this, feedback);
            } else if (feedbackType == FeedbackPacket.CONNECT_SUCCESS) {
                markPartnerOpen();
                logger.trace("feedback: connect success");
                connPacketListener.onPartnerConnectSuccess(this, feedback);
            }
        } else if (packet instanceof DataPacket) {
            DataPacket data = (DataPacket) packet;
            // The byte length is computed even when trace logging is off, so data packets reaching
            // here must carry a non-null array.
            logger.trace("feedback: data {} byte", data.getData().length);
            connPacketListener.receivePartnerData(this, data);
        }
    }

    public abstract InetSocketAddress remoteAddress();

    public void setConnectionPlugins(Set<IConnectionPlugin> connectionPlugins) {
        // The set is stored as given, not copied.
        this.connectionPlugins = connectionPlugins;
    }
}
