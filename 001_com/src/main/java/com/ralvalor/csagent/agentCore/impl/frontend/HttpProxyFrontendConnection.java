package com.ralvalor.csagent.agentCore.impl.frontend;

import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.IConnPacketListener;
import com.ralvalor.csagent.agentCore.PluginFactory;
import com.ralvalor.csagent.agentCore.PortContext;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentCore.consts.AgentType;
import com.ralvalor.csagent.agentCore.impl.custom.CustomHttpRequestDecoder;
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
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.http.EncoderUtils;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyFrontendConnection extends AgentConnection {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final AgentService agentService;
    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();
    private final CustomHttpRequestDecoder customHttpRequestDecoder;

    protected String requestUrl;

    private Set<IConnectionPlugin> plugins = PluginFactory.getConnectionPlugins();

    private boolean isLastContent = false;

    private long timeConnect; // 记录时间
    private long timeRequest;
    private long timeResponse;

    private long sizeRequest = 0; //请求数据字节数
    private long sizeResponse = 0;//响应数据字节数

    public HttpProxyFrontendConnection(String id, Channel channel, PortContext portContext) {
        super(id, channel);
        this.agentService = portContext.getFirstAgentService();
        customHttpRequestDecoder = new CustomHttpRequestDecoder();
        init(channel);
    }

    private boolean activeIntercept(final ChannelHandlerContext ctx) {
        boolean isIntercept = false;
        try {
            for (IConnectionPlugin plugin : plugins) {
                isIntercept = plugin.activeIntercept(ctx.channel(), this.agentService.getAgentConfig(), null);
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

    protected boolean doHttpRequestFilter(final ChannelHandlerContext ctx, String host, int port, String path) {
        boolean isIntercept = false;
        try {
            for (IConnectionPlugin plugin : plugins) {
                isIntercept = plugin.httpRequestIntercept(ctx.channel(), this.agentService.getAgentConfig(), null, host, port, path);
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

    private ConnectBegin getConnectBegin(ChannelHandlerContext ctx, HttpRequest request) throws MalformedURLException {
        String host;
        int port = 80;

        if (request.headers().contains("Host")) {
            String hostHeader = request.headers().get("Host");
            int colonIndex = hostHeader.indexOf(":");
            if (colonIndex > -1) {
                host = hostHeader.substring(0, colonIndex);
                port = Integer.parseInt(hostHeader.substring(colonIndex + 1));
            } else {
                host = hostHeader;
            }
        } else {
            //仍然没有主机，取请求url中的主机
            URL uri = Utils.fixUrl(request.getUri());
            host = uri.getHost();
            port = uri.getPort();
        }

        ConnectBegin connectBegin = new ConnectBegin(this.id(), AgentType.HttpProxy);
        connectBegin.setHost(host);
        connectBegin.setPort(port);
        return connectBegin;
    }

    private void init(Channel channel) {
        channel.pipeline().addLast(customHttpRequestDecoder);
        channel.pipeline().addLast(new ByteArrayEncoder());
        channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {

            @Override
            public void channelActive(final ChannelHandlerContext ctx) throws Exception {

                boolean isIntercept = activeIntercept(ctx);
                if(!isIntercept){
                    agentService.addConnection(HttpProxyFrontendConnection.this);
                    timeConnect = System.currentTimeMillis();//记录时间
                    ctx.read();
                }
            }

            @Override
            public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
                agentService.removeConnection(HttpProxyFrontendConnection.this);
                if(HttpProxyFrontendConnection.this.partnerClosed){
                    logger.debug("对端已关闭，无需通知");
                }
                else{
                    logger.debug("notify: connection close");
                    agentService.sendToRoute(new FeedbackPacket(HttpProxyFrontendConnection.this.id(), FeedbackPacket.CONNECT_CLOSE));
                }
                logger.debug("INACTIVE " + ctx.channel().toString());
            }

            @Override
            protected void channelRead0(final ChannelHandlerContext ctx, HttpObject msg) throws Exception {
                if (msg instanceof HttpRequest) {
                    isLastContent = false;
                    HttpRequest request = (HttpRequest) msg;

                    URL uri = Utils.fixUrl(request.getUri());
                    logger.debug("dest uri : {}", uri.toString());

                    requestUrl = uri.toExternalForm();

                    boolean intercept = doHttpRequestFilter(ctx, uri.getHost(), uri.getPort(), uri.getPath());

                    if (!intercept) {
                        ConnectBegin connectBegin = getConnectBegin(ctx, request);
                        addBuffer(connectBegin);

                        DataPacket data = new DataPacket(id());
                        data.setLast(isLastContent);

                        byte[] tmpData = EncoderUtils.encodeHttpRequest(request);
                        data.setData(tmpData);
                        addBuffer(data);
                        sizeRequest += tmpData.length;
                    }
                } else if (msg instanceof LastHttpContent) {
                    logger.debug("last request data read from channel");
                    isLastContent = true;
                }
            }

            @Override
            public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
                byte[] bytes = customHttpRequestDecoder.pollCache();
                DataPacket data = new DataPacket(id());
                data.setData(bytes);
                data.setLast(isLastContent);
                if (isLastContent) {
                    timeRequest = System.currentTimeMillis();//记录时间
                }
                addBuffer(data);

                sizeRequest += bytes.length;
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
                logger.info(requestUrl);
                partnerClosed = true;
                channel().close();
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                ChannelPacket request = pollBuffer();
                logger.debug("notify: send request header data");
                agentService.sendToRoute(request);
            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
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
            public void receivePartnerData(AgentConnection agentConnection, DataPacket data) {
                sizeResponse += data.getData().length;
                final boolean last = data.isLast();
                channel().writeAndFlush(data.getData()).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            if (!last) {
                                logger.debug("notify: write data success");
                                agentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
                            } else {
                                logger.debug("last response data write success, will close");
                                timeResponse = System.currentTimeMillis();//记录时间
                                showTimeAndSizeLog();
                                future.channel().close();
                            }
                        } else {
                            logger.debug("notify: write data failure", future.cause());
                            agentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
                        }
                    }
                });
            }
        };
    }

    public ChannelPacket pollBuffer() {
        return dataQueue.poll();
    }

    private void showTimeAndSizeLog() {
        //记录时间
        long requestUsed = timeRequest - timeConnect;
        long responseUsed = timeResponse - timeRequest;
        long totalUsed = requestUsed + responseUsed;
        logger.info("Http Proxy [{}] used {} ms, receive request {} ms, size {} byte. back response {} ms, size {} byte!",
                requestUrl,
                totalUsed,
                requestUsed,
                sizeRequest,
                responseUsed,
                sizeResponse);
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
