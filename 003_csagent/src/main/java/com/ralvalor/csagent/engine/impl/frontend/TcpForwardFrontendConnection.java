/*
 * Relays one raw TCP client connection to a fixed destination whose host and port come from the
 * agent's metadata, exchanging byte arrays with the partner through the route sender. When the
 * channel becomes active, connection plugins may intercept it; otherwise a ConnectBegin is routed.
 * Bytes read from the client are queued as DataPackets and routed one at a time: one at each
 * read-complete while the partner is not closed, and one after each write-success feedback. A new
 * channel read is requested only when the queue is empty. Data from the partner is written to the
 * client and acknowledged back, and plugins get the outcome and traffic size when the channel goes
 * inactive.
 */
package com.ralvalor.csagent.engine.impl.frontend;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.RouteSender;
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

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP转发前端连接
 */
public class TcpForwardFrontendConnection extends AgentConnection {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final Agent agent;

    /**
     * Holds packets read from the client until they are routed; channelRead0 fills it, and
     * triggerSendToSwap drains it from both the read-complete handler and the partner feedback
     * listener.
     */
    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();

    //日志配置数据
    private String requestUrl;
    /**
     * timeConnect stays 0 and requestUrl stays null when activation was intercepted, because only
     * the non-intercepted branch of channelActive sets them.
     */
    private long timeConnect;
    private long timeClose;
    private long sizeSend = 0;
    private long sizeReceive = 0;
    /**
     * Cleared by any connect or write failure and passed to the plugins when the channel goes
     * inactive.
     */
    private boolean workSuccess = true;


    /**
     * 连接级别的上下文对象
     */
    private HashMap<String, Object> pluginContext = new HashMap<String, Object>();

    public TcpForwardFrontendConnection(String id, Channel channel, RouteSender routeSender, Agent agent) {
        super(id, channel, routeSender);
        this.agent = agent;
        init(channel);
    }

    @Override
    public void closeSync() {
        channel().close().syncUninterruptibly();
    }

    /**
     * 连接拦截
     */
    private boolean activeIntercept(ChannelHandlerContext ctx) {
        // Plugins are asked in order, and the first one that returns true intercepts. An exception
        // from any plugin skips the remaining ones and counts as not intercepted, so the
        // connection proceeds.
        try{
            for(IConnectionPlugin plugin : getConnectionPlugins()){
                if(plugin.activeIntercept(this,agent.getAgentMeta(),pluginContext)){
                    return true;
                }
            }
        }catch(Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
        return false;
    }

    /**
     * 往缓冲区添加管道数据包
     */
    public void addBuffer(ChannelPacket packet){
        dataQueue.add(packet);
    }

    /**
     * 应用新的配置
     */
    @Override
    public void applyNewConfig() {
        // An exception from one plugin skips all plugins after it.
        try{
            for(IConnectionPlugin plugin : getConnectionPlugins()){
                plugin.applyNewConfig(this,agent.getAgentMeta());
            }
        }catch(Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
    }

    public String getForwardHost() {
        return agent.getAgentMeta().getDestHost();
    }

    public int getForwardPort() {
        return agent.getAgentMeta().getDestPort();
    }

    private void init(Channel channel) {
        // decoder and encoder
        channel.pipeline().addLast(new ByteArrayDecoder());
        // Inbound buffers reach the relay handler as byte[], and the byte[] written back to the
        // client are turned into buffers.
        channel.pipeline().addLast(new ByteArrayEncoder());

        //是否要禁用HTTP协议转发到异步通道
        if(agent.getAgentMeta().isDisableHttpProtocol()) {
            // Added ahead of the relay handler, so it sees each decoded byte array before
            // channelRead0 does.
            channel.pipeline().addLast(new HttpDetectorHandler());
        }

        channel.pipeline().addLast(new SimpleChannelInboundHandler<byte[]>() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // When a plugin intercepts, no ConnectBegin is routed, so no partner is opened for
                // this connection.
                boolean intercept = activeIntercept(ctx);
                if(!intercept) {
                    timeConnect = System.currentTimeMillis();
                    ConnectBegin packet = new ConnectBegin(id(), AgentType.TcpForward);
                    packet.setHost(getForwardHost());
                    packet.setPort(getForwardPort());
                    requestUrl = getForwardHost() + ":" + getForwardPort();
                    // The partner answers with feedback; on connect success the listener below
                    // requests the first read from the client.
                    routeSender.sendToRoute(packet);
                    logger.trace("notify: try connect {}", getForwardHost() + ":" + getForwardPort());
                }
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                timeClose = System.currentTimeMillis();

                //触发连接完成的事件
                try{
                    for(IConnectionPlugin plugin : getConnectionPlugins()){
                        // The total traffic is the sum of both directions narrowed to int, so
                        // totals above Integer.MAX_VALUE wrap.
                        plugin.onConnectOver(agent,pluginContext,requestUrl,workSuccess,timeConnect,System.currentTimeMillis(),(int)(sizeReceive+sizeSend));
                    }
                }catch(Exception e){
                    // A failing plugin must not keep the close notice from the partner.
                    logger.error("Connection Plugin Execute Error!",e);
                }

                if(!isPartnerOpen()){
                    logger.trace("对端已关闭，无需通知");
                }else {
                    logger.trace("notify: connection close");
                    routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
                }
                logger.debug("INACTIVE " + ctx.channel().toString());
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, byte[] bytes) throws Exception {
                DataPacket dataPacket = new DataPacket(id());
                dataPacket.setData(bytes);
                logger.trace("notify: send data {}byte", bytes.length);
                // Only queued here; sending waits for channelReadComplete or a write-success
                // feedback. sizeSend counts bytes read from the client.
                addBuffer(dataPacket);
                sizeSend+=bytes.length;
            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // Routes just the head of the queue; the remaining packets follow one per
                // WRITE_SUCCESS from the partner.
                if (!isPartnerClosed()){
                    triggerSendToSwap();
                }
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                //读取网络端口数据的时候出现未知异常
                logger.warn("连接未知异常", cause);
                // Closing fires channelInactive, which runs the plugins and, if the partner is
                // open, routes CONNECT_CLOSE.
                ctx.close();
            }

        });
    }

    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            @Override
            public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket packet) {
                Utils.closeOnFlush(channel());
            }

            @Override
            public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                // The failure is reported to the plugins by channelInactive once the close
                // completes.
                workSuccess = false;
                channel().close();
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                logger.trace("read data from channel");
                // Starts reading only after the destination is reachable. Later reads are
                // requested from onPartnerWriteSuccess once the queue is empty.
                channel().read();
            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                workSuccess = false;
                channel().close();
            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                //尝试后端有数据要发
                if(!triggerSendToSwap()) {
                    //缓冲区已空，请求继续读取
                    logger.trace("read data from channel");
                    // All queued client data has been accepted by the partner, so more input is
                    // pulled from the client.
                    channel().read();
                }
            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, DataPacket packet) {
                // Counted before the write completes, so bytes whose write then fails are
                // included.
                sizeReceive += packet.getData().length;
                // The partner hears WRITE_SUCCESS or WRITE_FAILURE only after this write to the
                // client finishes.
                channel().writeAndFlush(packet.getData()).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture channelFuture) throws Exception {
                        if (channelFuture.isSuccess()) {
                            logger.trace("notify: write data success");
                            routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
                        }else{
                            logger.trace("notify: write data failure");
                            routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
                            workSuccess = false;
                        }
                    }
                });
            }
        };
    }

    @Override
    public InetSocketAddress remoteAddress() {
        return (InetSocketAddress)channel().remoteAddress();
    }

    /**
     * 转发缓冲区的首个数据包
     */
    public final boolean triggerSendToSwap() {
        // Polls at most one packet. It returns false on an empty queue so callers know to request
        // more input instead.
        ChannelPacket packet = dataQueue.poll();
        if(packet != null)
            routeSender.sendToRoute(packet);
        else
            return false;
        return true;
    }
}
