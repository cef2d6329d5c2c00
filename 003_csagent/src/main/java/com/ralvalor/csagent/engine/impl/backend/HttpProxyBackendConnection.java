package com.ralvalor.csagent.engine.impl.backend;

import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.RouteSender;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.impl.custom.CustomHttpResponseDecoder;
import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.http.EncoderUtils;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;

import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后端HttpProxy处理
 *
 */
public class HttpProxyBackendConnection extends AgentConnection {
	/**
	 * 数据缓冲区
	 */
	private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Kept as a field because the same instance sits in the pipeline and is drained by pollCache
	 * in channelReadComplete.
	 */
	private final CustomHttpResponseDecoder customHttpResponseDecoder ;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Reset on each response head and set on LastHttpContent; its value at read-complete marks the
	 * packet sent then as last.
	 */
	private boolean isLastContent ;
	public HttpProxyBackendConnection(String id, Channel channel, RouteSender routeSender) {
		super(id, channel, routeSender);
		customHttpResponseDecoder = new CustomHttpResponseDecoder();
		init(channel);
	}

	public void addBuffer(ChannelPacket packet) {
		dataQueue.add(packet);
	}

	@Override
	public void applyNewConfig() {

	}

	/**
	 * 阻塞关闭
	 */
	@Override
	public void closeSync() {
		channel().close().syncUninterruptibly();
	}


	private void init(Channel channel) {

		// Order matters: inbound bytes are decoded before the HttpObject handler, and byte[]
		// writes pass through the encoder.
		channel.pipeline().addLast(customHttpResponseDecoder);
		channel.pipeline().addLast(new ByteArrayEncoder());
		channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {

			@Override
			public final void channelActive(ChannelHandlerContext ctx) throws Exception {
				logger.trace("notify: connect success");

				// Unlike the TCP connection, no read is issued here; the first read follows the
				// last request write in receivePartnerData.
				routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_SUCCESS));
			}

			@Override
			public void channelInactive(ChannelHandlerContext ctx) throws Exception {
				// Set by onPartnerConnectClose; sending close feedback back to a partner that
				// already closed is skipped.
				if (partnerClosed) {
					logger.trace("对端已关闭，无需通知");
				} else {
					logger.trace("notify: connection close");
					routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
				}
				logger.debug("INACTIVE " + ctx.channel().toString());
			}

			@Override
			public void channelRead0(final ChannelHandlerContext ctx, HttpObject msg) throws Exception {
				if (msg instanceof HttpResponse) {
					isLastContent = false ;
					// The response head is re-encoded and queued with last=false ahead of the
					// bytes polled at read-complete.
					byte[] bs = EncoderUtils.encodehttpResponse((HttpResponse) msg);
					DataPacket bean = new DataPacket(id());
					bean.setData(bs);
					bean.setLast(isLastContent);
					addBuffer(bean);
				} else if (msg instanceof LastHttpContent) {
					isLastContent = true ;
					logger.trace("the data is last");
				}

			}
			@Override
			public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
				// One packet is queued per read batch, and only the queue head is sent; the rest
				// wait for write-success feedback from the partner.
				byte[] bytes = customHttpResponseDecoder.pollCache();
				DataPacket data = new DataPacket(id());
				data.setData(bytes);
				data.setLast(isLastContent);
				addBuffer(data);
				triggerSendToSwap();
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
				// 异常连接关闭
				logger.warn("连接未知异常", cause);
				ctx.close();
			}
		});
	}

	@Override
	protected IConnPacketListener newConnPacketListener() {
		return new IConnPacketListener() {
			@Override
			public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket feedback) {
				//close 需要设置标志
				partnerClosed = true;
				Utils.closeOnFlush(channel());
			}

			@Override
			public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket feedback) {

			}

			@Override
			public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket feedback) {

			}

			@Override
			public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket feedback) {
				channel().close();
			}

			@Override
			public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket feedback) {
				// Sends the next queued packet; only when the queue is empty is another read
				// requested, so reads keep pace with the partner.
				if (!triggerSendToSwap()){
					logger.trace("read data from channel");
					channel().read();
				}
			}

			@Override
			public void receivePartnerData(AgentConnection agentConnection, final DataPacket data) {
				final boolean last = data.isLast();
				channel().writeAndFlush(data.getData()).addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) {
						if (future.isSuccess()) {
							// On the last request chunk, the response read starts instead of
							// acknowledging with code 5.
							if (last){
								logger.trace("last request data write success, will read response");
								HttpProxyBackendConnection.this.channel().read();
							}else {
								logger.trace("notify: write data success");
								routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
							}
						} else {
							logger.warn("notify: write data failure", future.cause());
							routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
						}
					}
				});
			}
		};
	}

	@Override
	public InetSocketAddress remoteAddress() {
		return (InetSocketAddress) channel().remoteAddress();
	}

	public ChannelPacket pollBuffer() {
		return dataQueue.poll();
	}


	/**
	 * 如果有数据，则发送数据。
	 * 没有则不做事。
	 * 返回true，表明存在数据 false 表明不存在
	 */
	public final boolean triggerSendToSwap(){
		// Sends at most one packet per call, keeping one packet in flight.
		ChannelPacket once = pollBuffer();
		if (null != once){
			routeSender.sendToRoute(once);
			return true ;
		}
		return false ;
	}
}
