/*
 * Accepts HTTP clients on a local port and picks the configured agent service whose local context
 * starts the request path. It rewrites the Host header and URI toward that service's destination
 * and relays the request as packets through the service's route. Outgoing packets wait in a FIFO
 * queue and leave one at a time: the first read batch sends a ConnectBegin, a connect success
 * sends the header packet, and each later write success sends the next queued packet or, when none
 * is left, asks the channel for more input. Response data from the partner is written back to the
 * client, acknowledged chunk by chunk, and the channel is closed after the last chunk. Connection
 * plugins may intercept a request, receive config changes and get a summary when the channel goes
 * inactive.
 */
package com.ralvalor.csagent.agentCore.impl.frontend;

import com.ralvalor.csagent.agentCore.AgentConnection;
import com.ralvalor.csagent.agentCore.AgentService;
import com.ralvalor.csagent.agentCore.AgentServiceConfig;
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
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.EncoderUtils;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLForwardFrontendConnection extends AgentConnection {

    final public Logger logger = LoggerFactory.getLogger(getClass());

    private final PortContext portContext;
    /**
     * Packets bound for the route, in send order: ConnectBegin, the encoded request header, then
     * one data packet per read batch; only pollBuffer and triggerSendToSwap remove from it.
     */
    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<ChannelPacket>();

    private final CustomHttpRequestDecoder customHttpRequestDecoder;

    protected String requestUrl;

    private Set<IConnectionPlugin> plugins = PluginFactory.getConnectionPlugins();
    /**
     * Service chosen by the latest request header; null until a request matches and after a header
     * that matches nothing, and while null channelInactive and channelReadComplete do nothing with
     * the route.
     */
    private AgentService matchAgentService;

    /**
     * Set when LastHttpContent is read and cleared by each new request header, so the header
     * packet itself is always non-last and only data packets queued later can carry the last flag.
     */
    private boolean isLastContent = false;
    private long timeConnect;
    /**
     * sizeRequest adds the encoded header plus each polled decoder cache, sizeResponse adds each
     * partner data packet; their sum is cast to int when reported to plugins.
     */
    private long sizeRequest = 0;
    private long sizeResponse = 0;
    /**
     * Becomes true only after the final response chunk was written to the client, and is reported
     * to plugins in channelInactive.
     */
    private boolean workSuccess = false;
    // 当前请求是否被插件拦截；被拦截的请求不建立连接，也不转发
    private boolean intercepted = false;
    /**
     * Per-connection map handed to each plugin hook, so plugins can keep state between
     * activeIntercept, httpRequestIntercept and onConnectOver.
     */
    private HashMap<String, Object> pluginContext = new HashMap<String, Object>();

    public URLForwardFrontendConnection(final String id, final Channel channel,PortContext portContext) {
        super(id, channel);
        this.portContext = portContext;
        customHttpRequestDecoder = new CustomHttpRequestDecoder();
        // init installs the pipeline handlers and uses customHttpRequestDecoder, so it has to
        // follow that assignment.
        init(channel);
    }

    /**
     * Returns true at the first plugin that intercepts, skipping the rest; an exception from any
     * plugin is logged and counts as not intercepted.
     */
    private boolean activeIntercept(ChannelHandlerContext ctx){
        try {
            for(IConnectionPlugin plugin:plugins){
                if (plugin.activeIntercept(ctx.channel(), matchAgentService.getAgentConfig(),pluginContext)) {
                    return true;
                }
            }
        }catch (Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }

        return false;
    }


    public void addBuffer(ChannelPacket packet){
        dataQueue.add(packet);
    }

    /**
     * Passes the matched service's current config to each plugin; an exception ends the loop, so
     * the remaining plugins miss the change.
     */
    @Override
    public void applyNewConfig() {
        try {
            for (IConnectionPlugin plugin : plugins) {
                plugin.applyNewConfig(channel(), matchAgentService.getAgentConfig());
            }
        } catch (Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
    }

    /**
     * Same first-match rule as activeIntercept, but plugins also see the rewritten destination
     * host, port and path; a plugin exception lets the request through.
     */
    protected boolean doHttpRequestFilter(ChannelHandlerContext ctx, String destHost, int destPort,String path) {
        try {
            for (IConnectionPlugin plugin : plugins) {
                if (plugin.httpRequestIntercept(ctx.channel(), matchAgentService.getAgentConfig(),pluginContext, destHost, destPort, path)) {
                    return true;
                }
            }

        }catch (Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
        return false;
    }

    /**
     * Returns the first service, in portContext's iteration order, whose fixed local context is a
     * prefix of the URI path (query excluded); null, which leads to a 404, when none matches. A
     * malformed URI throws, which reaches exceptionCaught and closes the channel.
     */
    private AgentService getMatchAgentService(HttpRequest request) throws URISyntaxException {
        for (AgentService one : portContext.getAgentService()) {
            String localContext = Utils.fixContextPath(one.getAgentConfig().getLocalContext());
            String actualPath = new URI(request.getUri()).getPath();
            if (actualPath.startsWith(localContext)) {
                return one;
            }
        }
        return null;
    }

    /**
     * Swaps the local context for the destination context and keeps the rest of the raw URI, query
     * included; with fixed contexts "/a" and "/b", "/a/x?q=1" gives "/b" + "/x?q=1" = "/b/x?q=1".
     * indexOf uses the first occurrence in the raw string.
     */
    private String getReplacedPath(String uri, AgentService one) throws URISyntaxException {
        String localContext = Utils.fixContextPath(one.getAgentConfig().getLocalContext());
        int offset = uri.indexOf(localContext);
        StringBuilder destPath = new StringBuilder(Utils.fixContextPath(one.getAgentConfig().getDestContext()));
        destPath.append(uri.substring(offset + localContext.length()));
        return destPath.toString();
    }


    private void init(Channel channel) {
        channel.pipeline().addLast(customHttpRequestDecoder);
        channel.pipeline().addLast(new ByteArrayEncoder());
        // Added after the encoder, so byte arrays written through this handler's ctx pass
        // ByteArrayEncoder on their way out.
        channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // The connection plugins need the matched service, so they are asked once the
                // first request has matched one, in channelRead0.
                timeConnect = System.currentTimeMillis();
                // One explicit read starts the flow; further reads happen in onPartnerWriteSuccess
                // once the queue is empty.
                ctx.read();
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                // A channel that never matched a service registered nothing and opened no route,
                // so there is nothing to remove or report.
                if (matchAgentService != null) {
                    matchAgentService.removeConnection(URLForwardFrontendConnection.this);
                    try {
                        for(IConnectionPlugin plugin:plugins){
                            // Connection time runs from timeConnect to now; an exception skips the
                            // remaining plugins but not the close notice below.
                            plugin.onConnectOver(matchAgentService,pluginContext,requestUrl,workSuccess,timeConnect,System.currentTimeMillis(),
                                    (int) (sizeRequest + sizeResponse));
                        }
                    }catch (Exception e){
                        logger.error("Connection Plugin Execute Error!",e);
                    }
                    if (partnerClosed) {
                        logger.debug("对端已关闭，无需通知");
                    } else {
                        logger.debug("notify: connection close");
                        matchAgentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
                    }
                }
                logger.debug("INACTIVE " + ctx.channel().toString());
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
                if (msg instanceof HttpRequest) {//request header data
                    isLastContent = false;
                    HttpRequest request = (HttpRequest) msg;
                    logger.debug("dest uri : {}", request.getUri());
                    // Reassigned on every request header.
                    matchAgentService = getMatchAgentService(request);
                    if (matchAgentService != null) {//匹配上服务
                        matchAgentService.addConnection(URLForwardFrontendConnection.this);
                        AgentServiceConfig agentConfig = matchAgentService.getAgentConfig();
                        String destHost = agentConfig.getDestHost();
                        // A port of zero or below falls back to 80, so host "h" with port 0 gives
                        // the Host header "h:80".
                        int destPort = agentConfig.getDestPort() > 0 ? agentConfig.getDestPort():80;
                        request.headers().set("Host", destHost+":"+destPort);
                        String destPath = getReplacedPath(request.getUri(), matchAgentService);
                        request.setUri(destPath);
                        requestUrl = destHost+":"+destPort + destPath;
                        logger.debug("will be forward to : {}", requestUrl);

                        //执行连接与http请求拦截插件
                        intercepted = activeIntercept(ctx) || doHttpRequestFilter(ctx,destHost, destPort,destPath);
                        if (!intercepted) {
                            //未拦截请求，正常处理;
                            ConnectBegin connectBegin = new ConnectBegin(id(), AgentType.URLForward);
                            connectBegin.setHost(destHost);
                            connectBegin.setPort(destPort);
                            // ConnectBegin is queued first so the partner opens the target
                            // connection before any request bytes; the header packet waits for
                            // onPartnerConnectSuccess.
                            addBuffer(connectBegin);
                            DataPacket data = new DataPacket(id());
                            data.setLast(isLastContent);
                            byte[] tmpData = EncoderUtils.encodeHttpRequest(request);
                            data.setData(tmpData);
                            addBuffer(data);
                            sizeRequest +=tmpData.length;

                        }
                    } else {//未匹配上服务
                        logger.debug("dest uri match no agentService , will be close with 404!");
                        // matchAgentService stays null here, so channelReadComplete queues nothing
                        // and the channel closes once the 404 is flushed.
                        DefaultFullHttpResponse notFount = new DefaultFullHttpResponse(io.netty.handler.codec.http.HttpVersion.HTTP_1_1, io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND);
                        byte[] bytes = EncoderUtils.encodehttpResponse(notFount);
                        ctx.writeAndFlush(bytes).addListener(ChannelFutureListener.CLOSE);
                    }

                } else if (msg instanceof LastHttpContent) {
                    logger.debug("last request data read from channel");
                    // Only marks the end; body bytes come from the decoder's cache in
                    // channelReadComplete.
                    isLastContent = true;

                }
            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // Runs after every read batch, even an empty one, so a data packet with whatever
                // the decoder cached is queued each time. Only the head of the queue is sent now.
                // The bytes of an intercepted request are dropped: it opened no connection.
                if (matchAgentService != null) {
                    byte[] bytes = customHttpRequestDecoder.pollCache();
                    if (!intercepted) {
                        DataPacket data = new DataPacket(id());
                        data.setData(bytes);
                        data.setLast(isLastContent);
                        addBuffer(data);
                        sizeRequest +=bytes.length;
                        // Sends just the queue head: on the first batch that is the ConnectBegin,
                        // and the rest waits for partner feedback.
                        triggerSendToSwap();
                    }
                }
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常", cause);
                // Closing fires channelInactive, which reports to plugins and notifies the route
                // if a service was matched.
                ctx.close();
            }


        });
    }



    @Override
    public Boolean isRouteLocal() {
        // Delegates to the matched service, so a request must have matched before this is called.
        return matchAgentService.isRouteLocal();
    }

    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            @Override
            public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket feedback) {
                // Set before closing so channelInactive does not send CONNECT_CLOSE back to a
                // partner that is already gone.
                partnerClosed = true;
                Utils.closeOnFlush(channel());
            }

            @Override
            public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket feedback) {
                logger.info(requestUrl);
                partnerClosed = true;
                // On connect failure the channel is closed at once, without flushing pending
                // writes first.
                channel().close();
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket feedback) {
                // The ConnectBegin has already left the queue, so this poll yields the request
                // header packet.
                ChannelPacket request = pollBuffer();
                logger.debug("notify: send request header data");
                matchAgentService.sendToRoute(request);
            }


            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket feedback) {
                channel().close();
            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket feedback) {
                // Sends the next queued packet; when none is left, one more client read runs
                // channelReadComplete, which queues and sends new data.
                if (!triggerSendToSwap() ) {//connection中没有等待发送的数据了，就读chanel

                    logger.debug("read data from channel");
                    channel().read();
                }
            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, DataPacket packet) {
                sizeResponse +=packet.getData().length;
                // Copied to a final local so the listener sees this packet's flag.
                final boolean last = packet.isLast();
                channel().writeAndFlush(packet.getData()).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            // Non-last chunks are acknowledged so the partner sends the next one;
                            // the last chunk closes the channel, running channelInactive with
                            // workSuccess true.
                            if (!last) {
                                logger.debug("notify: write data success");
                                matchAgentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
                            } else {
                                logger.debug("last response data write success, will close");
                                workSuccess = true;
                                future.channel().close();
                            }

                        } else {
                            logger.debug("notify: write data failure", future.cause());
                            matchAgentService.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));

                        }
                    }
                });
            }
        };
    }

    /**
     * Removes the queue head without sending it; null when the queue is empty.
     */
    public ChannelPacket pollBuffer() {
        return dataQueue.poll();
    }

    /**
     * Sends at most one packet and returns false on an empty queue, so the caller reads more input
     * instead.
     */
    public final boolean triggerSendToSwap() {
        ChannelPacket one = dataQueue.poll();
        if (one != null) {
            matchAgentService.sendToRoute(one);
            return true;
        }
        return false;
    }
}
