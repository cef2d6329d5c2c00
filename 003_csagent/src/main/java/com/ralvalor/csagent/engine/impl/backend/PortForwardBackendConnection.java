package com.ralvalor.csagent.engine.impl.backend;

import com.ralvalor.csagent.engine.AgentBackend;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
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

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend side of a forwarded connection. Bytes read locally are queued and sent to the route one
 * packet at a time. The next packet goes only after the partner reports a successful write.
 */
public class PortForwardBackendConnection extends AgentConnection {
	private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();
	private final AgentBackend agentBackend;
	private final boolean routeLocal;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public PortForwardBackendConnection(String id, Channel channel, boolean routeLocal, AgentBackend agentBackend) {
		super(id, channel);
		this.agentBackend = agentBackend;
		this.routeLocal = routeLocal;
		init(channel);
	}

	public void addBuffer(ChannelPacket buf) {
		this.dataQueue.add(buf);
	}

	@Override
	public void applyNewConfig() {
	}

	/**
	 * The decoder and encoder come first so the handler below reads and writes plain byte arrays.
	 */
	private void init(Channel channel) {
		channel.pipeline().addLast(new ByteArrayDecoder());
		channel.pipeline().addLast(new ByteArrayEncoder());
		channel.pipeline().addLast(new SimpleChannelInboundHandler<byte[]>() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                super.channelActive(ctx);
                logger.trace("notify: connect success!");
				// feedback type 3: connect success
				sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_SUCCESS));
                // The first read is requested only after the connect-success feedback has been
                // sent, so no data packet can go ahead of it.
                ctx.read();
            }

            @Override
			public void channelInactive(ChannelHandlerContext ctx) throws Exception {
				super.channelInactive(ctx);
				// partnerClosed is set when the partner's close feedback has arrived, and no close
				// is echoed back then.
				if (partnerClosed) {
					logger.trace("对端已关闭，无需通知");
				} else {
					logger.trace("notify: connection close");
					// feedback type 1: connection close
					sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
				}
				logger.debug("INACTIVE " + ctx.channel().toString());
			}

			@Override
			public void channelRead0(ChannelHandlerContext ctx, byte[] msg) {
				// Each read chunk becomes its own packet. Nothing is sent here; triggerSendToSwap
				// drains the queue.
				DataPacket bean = new DataPacket(id());
				bean.setData(msg);
				logger.trace("read data from channel");
				addBuffer(bean);
			}
			
			@Override
			public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
				// At most one queued packet is sent per read burst. The rest wait for
				// write-success feedback.
				triggerSendToSwap();
			}

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常", cause);
                // Closing fires channelInactive, which sends the close feedback unless the partner
                // already closed.
                ctx.close();
            }
        });
	}

	@Override
	public Boolean isRouteLocal() {
		return routeLocal;
	}

	@Override
	protected IConnPacketListener newConnPacketListener() {
		return new IConnPacketListener() {
			@Override
			public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket packet) {
				// Set before closing so channelInactive does not send a close notice back.
				partnerClosed = true;
				Utils.closeOnFlush(channel());
			}

			@Override
			public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket packet) {

			}

			@Override
			public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {

			}

			@Override
			public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
				// partnerClosed stays false here, so channelInactive still reports the close to
				// the partner.
				channel().close();
			}

			@Override
			public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
				// Sends the next queued packet, and resumes reading only once the queue is empty.
				// For example, three chunks from one burst take three write-success rounds before
				// the next read.
				if (!triggerSendToSwap()) {
					logger.trace("read data from channel");
					channel().read();
				}
			}

			@Override
			public void receivePartnerData(AgentConnection agentConnection, DataPacket packet) {
				// Each received chunk yields exactly one feedback, 5 on success or 4 on failure,
				// and that feedback drives the partner's next send.
				channel().writeAndFlush(packet.getData()).addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) {
						if (future.isSuccess()) {
							logger.trace("notify: write data success");
							// feedback type 5: write success
							sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
						} else {
							logger.trace("notify: write data failure", future.cause());
							// feedback type 4: write failure
							sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
						}
					}
				});
			}
		};
	}
	
	private void sendToRoute(ChannelPacket packet) {
		this.agentBackend.sendToRoute(packet);
	}
	
	public final boolean triggerSendToSwap() {
		// Returns false on an empty queue, which callers treat as the signal to read more.
		ChannelPacket opPacket = dataQueue.poll();
		if (opPacket != null) {
			sendToRoute(opPacket);
			return true;
		}
		return false;
	}
	
}
