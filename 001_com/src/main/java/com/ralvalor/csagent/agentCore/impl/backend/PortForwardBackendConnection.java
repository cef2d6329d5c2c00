package com.ralvalor.csagent.agentCore.impl.backend;

import com.ralvalor.csagent.agentCore.AgentBackend;
import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.IConnPacketListener;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.DataPacket;
import com.ralvalor.csagent.agentCore.packet.FeedbackPacket;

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
 * Raw byte forwarder for the backend side; each read chunk is relayed as it is, with no framing.
 */
public class PortForwardBackendConnection extends AgentConnection {
	
    /**
     * Filled once per read chunk and drained one packet per partner write success.
     */
    private final Queue<ChannelPacket> dataQueue;
    private final AgentBackend agentBackend;
	private final boolean routeLocal; // 是否本地路由
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public PortForwardBackendConnection(String id, Channel channel, boolean routeLocal, AgentBackend agentBackend) {
		super(id, channel);
		this.dataQueue = new ConcurrentLinkedQueue<>();
		this.agentBackend = agentBackend;
		this.routeLocal = routeLocal;

		init(channel);
	}

	public void addBuffer(ChannelPacket pkt) {
		this.dataQueue.add(pkt);
	}

	@Override
	public void applyNewConfig(){
		// no ops
    }

	private void init(Channel channel) {
		// 加入编解码器
		channel.pipeline().addLast(new ByteArrayDecoder());
        channel.pipeline().addLast(new ByteArrayEncoder());
        // 加入处理器
        channel.pipeline().addLast(new SimpleChannelInboundHandler<byte[]>(){
            
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                super.channelActive(ctx);
                logger.debug("notify: connect success!");
                // 3: 连接成功
                sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_SUCCESS));
                // Reads are requested explicitly; this first read starts the flow, and later ones
                // follow each queue drain.
                ctx.read();
            }
            
            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                // Skip the close feedback when the partner closed first; it already knows.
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
            public void channelRead0(ChannelHandlerContext ctx, byte[] msg) {
                DataPacket bean = new DataPacket(id());
                bean.setData(msg);
                logger.debug("read data from channel");
                // Each chunk becomes its own packet and is never marked last.
                addBuffer(bean);
            }
            
            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // Sends only one packet per read batch; the remaining packets wait for
                // write-success acknowledgements.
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
					// New data is read only after every queued packet has been sent, which limits
					// buffering.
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
				// 收到 partner data, 写入到channel中
                channel().writeAndFlush(dataPkt.getData()).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future) {
                        // Unlike the HTTP proxy, every successful write is acknowledged with
                        // feedback 5.
                        if (future.isSuccess()) {
                            logger.debug("notify: write data success");
                            // 5: 写数据成功
                            sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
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

	private void sendToRoute(ChannelPacket pkt) {
		agentBackend.sendToRoute(pkt);
    }

	/**
	 * 从队列取出一个包，有就发给路由服务器
	 * @return 是否触发发送数据
	 */
	public final boolean triggerSendToSwap(){
	    // At most one packet per call; false on an empty queue means callers should read again.
	    ChannelPacket pkt = dataQueue.poll();
	    if(pkt!=null){
	        sendToRoute(pkt);
	        return true;
        }

        return false;
	}
}
