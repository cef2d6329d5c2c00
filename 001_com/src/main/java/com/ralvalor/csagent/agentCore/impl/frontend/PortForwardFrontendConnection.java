package com.ralvalor.csagent.agentCore.impl.frontend;

import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.IConnPacketListener;
import com.ralvalor.csagent.agentCore.PluginFactory;
import com.ralvalor.csagent.agentCore.PortContext;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.ConnectBegin;
import com.ralvalor.csagent.agentCore.packet.DataPacket;
import com.ralvalor.csagent.agentCore.packet.FeedbackPacket;
import com.ralvalor.csagent.agentCore.plugins.IConnectionPlugin;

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

public class PortForwardFrontendConnection extends AgentConnection {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final AgentService agentService;

    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();
    private Set<IConnectionPlugin> plugins = PluginFactory.getConnectionPlugins();

    private long timeConnect;//建立连接时间
    private long timeClose;//关闭连接时间
    private long sizeSend = 0;//发送字节数
    private long sizeReceive = 0; //接收字节数
    private String requestUrl;
    private boolean workSuccess = true;
    private HashMap<String, Object> pluginContext = new HashMap<>();

    public PortForwardFrontendConnection(String id, Channel channel, PortContext portContext) {
        super(id, channel);
        this.agentService = portContext.getFirstAgentService();
        init(channel);
    }

    private boolean activeIntercept(ChannelHandlerContext ctx) {
        boolean isIntercept = false;
        try {
            for (IConnectionPlugin plugin : plugins) {
                isIntercept = plugin.activeIntercept(ctx.channel(), this.agentService.getAgentConfig(), this.pluginContext);
                if (isIntercept) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
            ctx.close();
            return true;
        }
        return false;
    }

    public void addBuffer(ChannelPacket data) {
        this.dataQueue.add(data);
    }

    @Override
    public void applyNewConfig() {
        try {
            for (IConnectionPlugin plugin : plugins) {
                plugin.applyNewConfig(this.channel(), this.agentService.getAgentConfig());
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
    }

    public String getForwardHost() {
        return agentService.getAgentConfig().getDestHost();
    }

    public int getForwardPort() {
        return agentService.getAgentConfig().getDestPort();
    }

    private void init(final Channel channel) {
        channel.pipeline().addLast(new ByteArrayDecoder());
        channel.pipeline().addLast(new ByteArrayEncoder());
        channel.pipeline().addLast(new SimpleChannelInboundHandler<byte[]>() {
            @Override
            public void channelActive(final ChannelHandlerContext ctx) throws Exception {

                boolean isIntercept = activeIntercept(ctx);

                if (!isIntercept) {
                    agentService.addConnection(PortForwardFrontendConnection.this);

                    timeConnect = System.currentTimeMillis(); // 记录时间

                    ConnectBegin connectBegin = new ConnectBegin(id(), AgentType.PortForward);
                    connectBegin.setHost(getForwardHost());
                    connectBegin.setPort(getForwardPort());
                    requestUrl = getForwardHost() + ":" + getForwardPort();
                    agentService.sendToRoute(connectBegin);
                    logger.debug("notify: try connect {}",
                            getForwardHost() + ":" + getForwardPort());
                }
            }

            @Override
            public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
                timeClose = System.currentTimeMillis();//记录时间

                try {
                    for (IConnectionPlugin plugin : plugins) {
                        plugin.onConnectOver(agentService,
                                pluginContext,
                                requestUrl,
                                workSuccess,
                                timeConnect,
                                System.currentTimeMillis(),
                                (int) (sizeReceive + sizeSend));
                    }
                } catch (Exception e) {
                    logger.error("Connection Plugin Execute Error!", e);
                }
                agentService.removeConnection(PortForwardFrontendConnection.this);
                if (PortForwardFrontendConnection.this.partnerClosed) {
                    logger.debug("对端已关闭，无需通知");
                } else {
                    logger.debug("notify: connection close");
                    agentService.sendToRoute(new FeedbackPacket(PortForwardFrontendConnection.this.id(), FeedbackPacket.CONNECT_CLOSE));
                }
                logger.debug("INACTIVE " + ctx.channel().toString());
            }

            @Override
            protected void channelRead0(final ChannelHandlerContext ctx, byte[] bs) {
                DataPacket dataPacket = new DataPacket(id());
                dataPacket.setData(bs);
                logger.debug("notify: send data {}byte", bs.length);
                addBuffer(dataPacket);

                sizeSend += bs.length;
            }

            @Override
            public void channelReadComplete(final ChannelHandlerContext ctx) {
                triggerSendToSwap();
            }

            @Override
            public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常", cause);
                ctx.close();
            }
        });
    }

    @Override
    public Boolean isRouteLocal() {
        return agentService.isRouteLocal();
    }

    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            @Override
            public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket packet) {
                partnerClosed = true;
                Utils.closeOnFlush(channel());
            }

            @Override
            public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                workSuccess=false;
                partnerClosed = true;
                channel().close();
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                // 数据管道初始化成功后设置可读
                logger.debug("read data from channel");
                channel().read();

            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                workSuccess=false;
                channel().close();
            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                if (!triggerSendToSwap()) {
                    logger.debug("read data from channel");
                    channel().read();
                }
            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, final DataPacket data) {
                //接收到的字节累计
                sizeReceive += data.getData().length;

                channel().writeAndFlush(data.getData()).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            logger.debug("notify: write data success");
                            agentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
                        } else {
                            logger.debug("notify: write data failure");
                            agentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
                            workSuccess=false;
                        }
                    }
                });
            }
        };
    }

    public final boolean triggerSendToSwap() {
        ChannelPacket one = dataQueue.poll();
        if (one != null) {
            agentService.sendToRoute(one);
            return true;
        }
        return false;
    }
}
