package com.ralvalor.csagent.agentCore.impl.backend;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.IConnPacketListener;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.impl.custom.CustomHttpResponseDecoder;
import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.DataPacket;
import com.ralvalor.csagent.agentCore.packet.FeedbackPacket;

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

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyBackendConnection extends AgentConnection {
	
    private final Queue<ChannelPacket> dataQueue;
    private final boolean routeLocal;
    private final CustomHttpResponseDecoder customHttpResponseDecoder;
    private final AgentBackend agentBackend;
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Reset on each response head and set on LastHttpContent; copied into the read-complete packet
     * to mark the end of the response.
     */
    private boolean isLastContent;

	public HttpProxyBackendConnection(String connId, Channel channel, boolean routeLocal, AgentBackend agentBackend) {
		super(connId, channel);

		this.dataQueue = new ConcurrentLinkedQueue<>();
		this.routeLocal = routeLocal;
		this.agentBackend = agentBackend;
		this.customHttpResponseDecoder = new CustomHttpResponseDecoder();
		init(channel);
	}

	public void addBuffer(ChannelPacket pkt) {
		this.dataQueue.add(pkt);
	}

	@Override
	public void applyNewConfig(){
		// no ops
    }

	private void init(Channel channel){
        // The decoder must come before the handler so the handler receives HttpObject messages;
        // outbound byte arrays go through the encoder.
        channel.pipeline().addLast(customHttpResponseDecoder);
        channel.pipeline().addLast(new ByteArrayEncoder());
	    channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {

            @Override
            public final void channelActive(ChannelHandlerContext ctx) throws Exception {
                // No read is requested here; reading the response starts only after the last
                // request data is written.
                logger.debug("notify: connect success");
                // 3: 连接成功
                sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_SUCCESS));
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                // When the partner closed first it already knows, so the close feedback is
                // skipped.
                if (partnerClosed){
                    logger.debug("对端已关闭，无需通知");
                }else {
                    logger.debug("notify: connection close");
                    // 1: 连接关闭
                    sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
                }

                logger.debug("INACTIVE "+ctx.channel().toString());
            }

            @Override
            public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
                if (msg instanceof HttpResponse) {
                    isLastContent = false;
                    // The response head is re-encoded and queued as its own packet, always marked
                    // not last.
                    byte[] bytes = EncoderUtils.encodehttpResponse((HttpResponse) msg);
                    DataPacket bean = new DataPacket(id());
                    bean.setData(bytes);
                    bean.setLast(isLastContent);
                    addBuffer(bean);
                } else if (msg instanceof LastHttpContent){
                    isLastContent = true;
                    logger.debug("the data is last");
                }

            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // Cached decoder bytes are queued behind any head packet, so the FIFO keeps the
                // head before the body.
                byte [] bytes = customHttpResponseDecoder.pollCache();
                DataPacket data = new DataPacket(id());
                data.setData(bytes);
                data.setLast(isLastContent);
                addBuffer(data);
                // Only one packet leaves per call; the rest drain one per partner write success.
                triggerSendToSwap();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常", cause);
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
			public void onPartnerConnectSuccess(AgentConnection agentConn, FeedbackPacket feedbackPkt) {

			}

			@Override
			public void onPartnerConnectFailure(AgentConnection agentConn, FeedbackPacket feedbackPkt) {

			}

			@Override
			public void onPartnerConnectClose(AgentConnection agentConn, FeedbackPacket feedbackPkt) {
				partnerClosed = true;
				Utils.closeOnFlush(channel());
			}

			@Override
			public void onPartnerWriteSuccess(AgentConnection agentConn, FeedbackPacket feedbackPkt) {
				// write partner data 到swap完成后, 如果swap为空队列, 再次读取数据

				if (!triggerSendToSwap()) {
					logger.debug("read data from channel");
					// Reading resumes only once the queue is empty, which bounds the buffered
					// response data.
					channel().read();
				}
			}

			@Override
			public void onPartnerWriteFailure(AgentConnection agentConn, FeedbackPacket feedbackPkt) {
				// partner 写数据失败, 关闭连接
				channel().close();
			}

			@Override
			public void receivePartnerData(AgentConnection agentConn, DataPacket dataPkt) {
				final boolean last = dataPkt.isLast();
				channel().writeAndFlush(dataPkt.getData()).addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) {
						if (future.isSuccess()) {
							// For the final request chunk no write-success feedback is sent; the
							// response read is started instead.
							if(last){
								logger.debug("last request data write success, will read response");
								channel().read();
							}else{
								logger.debug("notify: write data success");
								// 5: 写数据成功
								sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
							}

						} else {
							logger.debug("notify: write data failure", future.cause());
							// 4: 写数据失败
							sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
                        }
                    }
					});

			}
		};
	}

	public ChannelPacket pollBuffer() {
		return dataQueue.poll();
    }

	private void sendToRoute(ChannelPacket pkt) {
		agentBackend.sendToRoute(pkt);
    }

	/**
	 * 从队列取出一个包，有就发给路由服务器
	 * @return 是否触发发送数据
	 */
	public final boolean triggerSendToSwap(){
	    // At most one packet is sent per call; false on an empty queue tells callers to read more.
	    ChannelPacket pkt = dataQueue.poll();
	    if(pkt!=null){
	        sendToRoute(pkt);
	        return true;
        }

        return false;
	}
}
