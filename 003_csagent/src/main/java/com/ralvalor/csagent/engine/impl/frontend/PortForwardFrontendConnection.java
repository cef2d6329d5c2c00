package com.ralvalor.csagent.engine.impl.frontend;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.PluginFactory;
import com.ralvalor.csagent.engine.PortContext;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.ConnectBegin;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import java.util.HashMap;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frontend side of a forwarded connection. It uses the same one-packet-in-flight flow as the
 * backend side, plus plugin hooks and per-connection byte and time tracking.
 */
public class PortForwardFrontendConnection extends AgentConnection {
	public final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final Agent agent;

	private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Read-only live view of the factory's plugins, shared by all connections.
	 */
	private Set<IConnectionPlugin> plugins = PluginFactory.getConnectionPlugins();
	private String requestUrl;
	private long timeConnect;
	private long timeClose;

	private long sizeSend = 0;// 发送字节数
	private long sizeReceive = 0; // 接收字节数

	/**
	 * Cleared on partner connect failure or on a write failure in either direction. Reported to
	 * plugins when the connection ends.
	 */
	private boolean workSuccess = true; // 服务执行成功标识，当出现异常时置为false

	/**
	 * Per-connection map handed to every plugin call.
	 */
	private HashMap<String, Object> pluginContext = new HashMap<>();

	public PortForwardFrontendConnection(String id, Channel channel, PortContext portContext) {
		super(id, channel);
		agent = portContext.getFirstAgentService();
		init(channel);
	}

	/**
	 * The first plugin returning true intercepts, and the rest are skipped. A plugin exception
	 * ends the loop and counts as not intercepted.
	 */
	private boolean activeIntercept(ChannelHandlerContext ctx) {
		try {
			for (IConnectionPlugin one : plugins) {
				if (one.activeIntercept(ctx.channel(), agent.getAgentMeta(), pluginContext)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.error("Connection Plugin Execute Error!",e);
		}
		return false;
	}

	public void addBuffer(ChannelPacket packet) {
		this.dataQueue.add(packet);
	}

	@Override
	public void applyNewConfig() {
		// An exception from one plugin skips the plugins after it.
		try {
			for (IConnectionPlugin plugin : plugins) {
				plugin.applyNewConfig(channel(), agent.getAgentMeta());
			}
		} catch (Exception e) {
			logger.error("Connection Plugin Execute Error!", e);
		}
	}

	public String getForwardHost() {
		return agent.getAgentMeta().getDestHost();
	}

	public int getForwardPort() {
		return agent.getAgentMeta().getDestPort();
	}

	private void init(Channel channel) {
		channel.pipeline().addLast(new ByteArrayDecoder());
		channel.pipeline().addLast(new ByteArrayEncoder());
		channel.pipeline().addLast(new HttpDetectorHandler());
		channel.pipeline().addLast(new SimpleChannelInboundHandler<byte[]>() {

			@Override
			public void channelActive(ChannelHandlerContext ctx) throws Exception {
				boolean intercepted = activeIntercept(ctx);
				// An intercepted connection is never registered with the agent, sends no
				// ConnectBegin and requests no read here.
				if(!intercepted){
					agent.addConnection(PortForwardFrontendConnection.this);
					
					timeConnect = System.currentTimeMillis();
					// connect mode 1
					ConnectBegin connectBegin = new ConnectBegin(id(), AgentType.TcpForward);
					connectBegin.setHost(getForwardHost());
					connectBegin.setPort(getForwardPort());
					requestUrl = getForwardHost() + ":" + getForwardPort();
					// No read is requested yet. Reading starts only on the partner's
					// connect-success feedback.
					agent.sendToRoute(connectBegin);
					logger.trace("notify: try connect {}", getForwardHost() + ":" + getForwardPort());
				}
			}

			@Override
			public void channelInactive(ChannelHandlerContext ctx) throws Exception {
				timeClose = System.currentTimeMillis();
				// Plugins are told even for intercepted connections, where requestUrl is still
				// null and timeConnect is 0. The byte count sums both directions, for example 1200
				// sent plus 300 received gives 1500.
				try {
					for (IConnectionPlugin one : plugins) {
						one.onConnectOver(agent, pluginContext, requestUrl, workSuccess, timeConnect, System.currentTimeMillis(), (int) (sizeReceive + sizeSend));
					}
				} catch (Exception e) {
					logger.error("Connection Plugin Execute Error!", e);
				}

				agent.removeConnection(PortForwardFrontendConnection.this);
				// Skips echoing a close the partner already reported or that a connect failure
				// stands in for.
				if (partnerClosed) {
					logger.trace("对端已关闭，无需通知");
				} else {
					logger.trace("notify: connection close");
					// feedback type 1: connection close
					agent.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
				}

				logger.debug("INACTIVE " + ctx.channel().toString());
			}

			@Override
			protected void channelRead0(ChannelHandlerContext ctx, byte[] bs) throws Exception {
				DataPacket bean = new DataPacket(id());
				bean.setData(bs);
				logger.trace("notify: send data {}byte", bs.length);
				addBuffer(bean);
				// Counts bytes read locally when queued, not when actually delivered to the route.
				sizeSend += bs.length;
			}
			
			@Override
			public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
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
		return agent.isRouteLocal();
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
				workSuccess = false;
				partnerClosed = true;//对端连接失败，以对端已关闭为由，不发送关闭本地连接的通知
				channel().close();
			}

			@Override
			public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
				logger.trace("read data from channel");
				// The first read on this connection. Until the partner connects, no local bytes
				// are requested.
				channel().read();
			}

			@Override
			public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
				workSuccess = false;
				channel().close();
			}

			@Override
			public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
				// Sends the next queued packet, and resumes reading only once the queue is empty.
				if (!triggerSendToSwap()) {
					logger.trace("read data from channel");
					channel().read();
				}
			}

			@Override
			public void receivePartnerData(AgentConnection agentConnection, DataPacket packet) {
				// Counted on arrival, whether or not the local write later succeeds.
				sizeReceive += packet.getData().length;
				channel().writeAndFlush(packet.getData()).addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						if (future.isSuccess()) {
							logger.trace("notify: write data success");
							// feedback type 5: write success
							agent.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
						} else {
							logger.trace("notify: write data failure");
							// feedback type 4: write failure
							agent.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
							workSuccess = false;
						}
					}
				});
			}
		};
	}

	public final boolean triggerSendToSwap() {
		ChannelPacket one = dataQueue.poll();
		if (one != null) {
			agent.sendToRoute(one);
			return true;
		}
		return false;
	}

}
