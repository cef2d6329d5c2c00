/*
 * Relays datagrams between a UDP channel and its partner connection. Every datagram read is copied
 * into a DataPacket and sent to the route at once, and every partner DataPacket is sent as one
 * datagram to a destination parsed from the connection id. Unlike the TCP path there is no queue
 * and no write feedback; a partner close closes the channel.
 */
package com.ralvalor.csagent.engine.impl.backend;

import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.RouteSender;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpForwardBackendConnection extends AgentConnection {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Fixed at construction from the id; all outgoing datagrams go here, and remoteAddress returns
     * it.
     */
    private final InetSocketAddress destAddress;

    public UdpForwardBackendConnection(String id, Channel channel, RouteSender routeSender) {
        super(id, channel, routeSender);
        markPartnerOpen();
        // The id must hold at least four '#'-separated fields, the fourth being host:port; e.g. id
        // "a#b#c#h:53" gives host h and port 53. Fewer fields throw ArrayIndexOutOfBoundsException
        // and a non-numeric port throws NumberFormatException, both from the constructor.
        String[] sharpArr = id.split("#");
        String[] addArr = sharpArr[3].split(":");
        destAddress = new InetSocketAddress(addArr[0], Integer.parseInt(addArr[1]));
        init(channel);
    }

    private void init(Channel channel) {
        //udp  添加读事件回调函数
        // 此处udp不会出现粘包问题
        channel.pipeline().addLast(new SimpleChannelInboundHandler<DatagramPacket>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
                logger.trace("read udp package from {},local is {}", msg.sender().toString(), msg.recipient().toString());
                DataPacket packet = new DataPacket(id(), true);
                // Copies the readable bytes out because SimpleChannelInboundHandler releases the
                // datagram after channelRead0 returns.
                byte[] bs = new byte[msg.content().readableBytes()];
                msg.content().readBytes(bs);
                packet.setData(bs);
                // Sent immediately, one route packet per datagram, with no queue or
                // acknowledgement.
                routeSender.sendToRoute(packet);
            }
        });

    }

    @Override
    public void applyNewConfig() {

    }

    @Override
    public void closeSync() {
        channel().close().syncUninterruptibly();
    }


    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {

            }

            @Override
            public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket packet) {

            }

            @Override
            public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket packet) {
                // Blocks until this channel is closed.
                agentConnection.closeSync();
            }

            // No action: datagrams go to the route without waiting for an acknowledgement, so a
            // partner write result has nothing to release.
            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {

            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {

            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, final DataPacket packet) {
                logger.trace("receive partner udp  DataPacket, from {} forward to {}", channel().localAddress().toString(), destAddress.toString());
                // wrappedBuffer reuses the packet's array without copying; the datagram goes to
                // destAddress, whichever sender the inbound datagrams came from.
                channel().writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(packet.getData()), destAddress));
            }
        };
    }

    @Override
    public InetSocketAddress remoteAddress() {
        // The destination parsed from the id, not the channel's own remote address.
        return destAddress;
    }
}
