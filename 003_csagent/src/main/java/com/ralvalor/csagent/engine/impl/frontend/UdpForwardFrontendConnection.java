/*
 * Bridges one UDP sender to a route by keeping that sender's address on a shared datagram channel.
 * Each datagram that reaches onReceiveDatagramPacket and passes the connection plugins is copied
 * into a DataPacket tagged with id() and handed to routeSender. Data coming back from the partner
 * is written to the same channel, addressed to the stored sender. Closing fires a
 * UdpConnectionCloseEvent through the channel pipeline and then sends a CONNECT_CLOSE feedback to
 * the route.
 */
package com.ralvalor.csagent.engine.impl.frontend;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.RouteSender;
import com.ralvalor.csagent.engine.impl.custom.UdpConnectionCloseEvent;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

public class UdpForwardFrontendConnection extends AgentConnection {

    private final Agent agent;

    /**
     * Every reply is addressed here, and remoteAddress() reports it in place of anything taken
     * from the shared channel.
     */
    private final InetSocketAddress sourceAddress;

    public UdpForwardFrontendConnection(String id, Channel channel, RouteSender routeSender, Agent agent, InetSocketAddress sender) {
        super(id, channel, routeSender);
        this.agent = agent;
        this.sourceAddress = sender;
    }

    @Override
    public void applyNewConfig() {
        // The try wraps the whole loop, so if one plugin throws, the plugins after it are skipped;
        // the error is logged, not rethrown.
        try {
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                plugin.applyNewConfig(this, agent.getAgentMeta());
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
    }

    @Override
    public void closeSync() {
        // The pipeline event lets handlers on this channel drop the session by id(), and the
        // feedback then tells the route's partner side.
        channel().pipeline().fireUserEventTriggered(new UdpConnectionCloseEvent(id()));
        routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
    }


    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            // Partner feedback other than a bind failure is ignored, because UDP forwarding keeps no
            // per-packet flow control.
            @Override
            public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket feedback) {

            }

            @Override
            public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket feedback) {
                // The backend could not bind a UDP port: the session is dropped, and the sender's
                // next datagram starts a new one.
                channel().pipeline().fireUserEventTriggered(new UdpConnectionCloseEvent(id()));
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket feedback) {

            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket feedback) {

            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket feedback) {

            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, DataPacket packet) {
                // wrappedBuffer wraps the partner's byte array as it is, and each write goes to
                // sourceAddress rather than to any address carried in the packet.
                channel().writeAndFlush(
                        new DatagramPacket(Unpooled.wrappedBuffer(packet.getData()), sourceAddress));
            }
        };
    }


    @Override
    public InetSocketAddress remoteAddress() {
        return sourceAddress;
    }

    /**
     * Returns true at the first plugin that intercepts, passing null as the third argument. If a
     * plugin throws, the loop stops and the method returns false, so the datagram is still
     * forwarded.
     */
    private boolean activeIntercept() {
        try {
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                if (plugin.activeIntercept(this, agent.getAgentMeta(), null)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
        return false;
    }

    public void onReceiveDatagramPacket(DatagramPacket msg) {
        if (activeIntercept()) {
            return;
        }
        DataPacket dataPacket = new DataPacket(id(), true);
        // Copies exactly the readable bytes into a new array, so a 512-byte datagram gives a
        // 512-byte payload. An empty datagram gives an empty array that is still sent.
        int len = msg.content().readableBytes();
        byte[] bytes = new byte[len];
        msg.content().readBytes(bytes);

        dataPacket.setData(bytes);
        routeSender.sendToRoute(dataPacket);

    }

}
