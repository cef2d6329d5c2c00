/*
 * Bridges one backend TCP socket to its partner connection through the RouteSender. Bytes read
 * from the socket become DataPackets in a queue. Partner data is written to the socket, and a
 * WRITE_SUCCESS or WRITE_FAILURE feedback goes back for each write. Only one queued packet is
 * released per read-complete or per partner write success, and a new socket read is requested only
 * once the queue is empty, so reading pauses until the partner has written what was read. Connect
 * success and close are reported to the partner as FeedbackPackets.
 */
package com.ralvalor.csagent.engine.impl.backend;

import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.RouteSender;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpForwardBackendConnection extends AgentConnection {
    /**
     * Filled by channelRead0 and drained one packet at a time by triggerSendToSwap; it is shared
     * by the pipeline handler and the partner listener callbacks, hence a concurrent queue.
     */
    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<ChannelPacket>();
    private Logger logger = LoggerFactory.getLogger(getClass());

    public TcpForwardBackendConnection(String id, Channel channel, RouteSender routeSender) {
        super(id, channel, routeSender);
        // Set before the pipeline exists, so a later close of this socket reports CONNECT_CLOSE to
        // the partner in channelInactive.
        markPartnerOpen();
        init(channel);
    }
    @Override
    public void closeSync() {
        // Blocks the caller until the close completes, without reacting to thread interrupts.
        channel().close().syncUninterruptibly();
    }

    public void addBuffer(ChannelPacket packet) {
        this.dataQueue.add(packet);
    }

    @Override
    public void applyNewConfig() {

    }

    private void init(Channel channel) {
        // The decoder hands inbound ByteBufs to the handler as byte[], and the encoder lets
        // receivePartnerData write byte[] directly.
        channel.pipeline().addLast(new ByteArrayDecoder());
        channel.pipeline().addLast(new ByteArrayEncoder());
        channel.pipeline().addLast(new SimpleChannelInboundHandler<byte[]>() {
            @Override
            public void channelActive(final ChannelHandlerContext ctx) throws Exception {
                super.channelActive(ctx);

                //连接成功后，初始化完毕，要求前端可以发送数据了
                logger.trace("notify: connect success!");
                // Announces readiness to the partner, then requests only the first read; later
                // reads are requested from onPartnerWriteSuccess.
                routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_SUCCESS));
                ctx.read();
            }
            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                // When the partner is no longer open there is nobody to tell, so no CONNECT_CLOSE
                // is sent.
                if (!isPartnerOpen()) {
                    logger.trace("对端已关闭，无需通知");
                } else {
                    logger.trace("notify: connection close");
                    routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
                }
                logger.debug("INACTIVE " + ctx.channel().toString());
            }
            @Override
            public void channelRead0(ChannelHandlerContext ctx, byte[] msg) {
                // Each chunk becomes its own packet; several chunks from one read batch wait in
                // the queue and go out one per partner write success.
                DataPacket bean = new DataPacket(id());
                bean.setData(msg);
                logger.trace("read data from channel");
                addBuffer(bean);
            }
            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // Sends just the head of the queue; the rest waits for partner acknowledgements.
                triggerSendToSwap();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常", cause);
                // Closing triggers channelInactive, which notifies the partner if it is still
                // open.
                ctx.close();

            }
        });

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
                // The resulting channelInactive decides by isPartnerOpen whether CONNECT_CLOSE is
                // sent back.
                Utils.closeOnFlush(channel());
            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                // Each acknowledged write releases the next queued packet; only when the queue is
                // empty is another socket read requested, which keeps one packet in flight.
                if (!triggerSendToSwap()) {
                    //激活读事件
                    logger.trace("read data from channel");
                    channel().read();
                }
            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                // Closing leads to channelInactive, which reports CONNECT_CLOSE if the partner is
                // still open.
                channel().close();
            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, final DataPacket packet) {
                // The feedback sent on completion is what lets the partner release its next
                // packet, so exactly one feedback goes out per write.
                channel().writeAndFlush(packet.getData()).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        if (future.isSuccess()) {
                            logger.trace("notify: write data success");
                            routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
                        } else {
                            logger.trace("notify: write data failure", future.cause());
                            routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
                        }
                    }
                });

            }
        };
    }

    @Override
    public InetSocketAddress remoteAddress() {
        // The cast relies on the channel reporting an InetSocketAddress; any other address type
        // would throw ClassCastException.
        return (InetSocketAddress) channel().remoteAddress();
    }

    /**
     * Returns true when a packet was sent and false when the queue was empty. Example: with [A, B]
     * queued, read-complete sends A (true), the next write success sends B (true), and the
     * following one finds nothing (false), which makes the listener request a new read.
     */
    public final boolean triggerSendToSwap() {
        ChannelPacket one = dataQueue.poll();
        if (one != null) {
            routeSender.sendToRoute(one);
            return true;
        }
        return false;
    }
}
