/*
 * Acts as the client side of an HTTP proxy. Requests are decoded from the client socket, may be
 * stopped by connection plugins, are re-encoded with an embedded HttpRequestEncoder, and are
 * queued behind a ConnectBegin packet naming the target host and port. The queue is released one
 * packet at a time: read-complete sends its head (the ConnectBegin), the partner's connect success
 * sends the next, and each partner write success sends another or, when the queue is empty,
 * requests a new client read. Response bytes from the partner are written back to the client with
 * a write feedback, and on close the timing and byte totals are logged and passed to the plugins.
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
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyFrontendConnection extends AgentConnection {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final Agent agent;
    /**
     * Holds the ConnectBegin and the encoded request DataPackets in send order; drained by
     * triggerSendToSwap and pollBuffer.
     */
    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<ChannelPacket>();
    /**
     * Turns decoded HttpObjects back into raw request bytes, which channelReadComplete collects;
     * cleaned up in channelInactive.
     */
    private EmbeddedChannel encoder;
    /**
     * Absolute URL of the latest request on this connection; a later request overwrites it.
     */
    protected String requestUrl;
    /**
     * Set in channelActive only when no plugin intercepts; otherwise it stays 0.
     */
    private long timeConnect;
    private long timeResponse;
    /**
     * Request bytes queued for the partner; together with sizeResponse it is handed to plugins as
     * an int sum.
     */
    private long sizeRequest = 0L;
    /**
     * Response bytes handed to the client channel in receivePartnerData.
     */
    private long sizeResponse = 0L;
    /**
     * Cleared on partner connect or write failure and reported to plugins in onConnectOver.
     */
    private boolean workSuccess = true;
    /**
     * Set while the current request is intercepted by a plugin; its parts are then not forwarded.
     */
    private boolean intercepted;

    public HttpProxyFrontendConnection(String id, Channel channel, RouteSender routeSender, Agent agent) {
        super(id, channel, routeSender);
        this.agent = agent;
        // Created before init so the pipeline handler can write to it from the first read.
        encoder = new EmbeddedChannel(new HttpRequestEncoder());
        init(channel);
    }

    @Override
    public void closeSync() {
        channel().close().syncUninterruptibly();
    }

    /**
     * Asks the plugins in order, and the first that returns true stops the loop. A plugin
     * exception is logged and counts as no interception, and the remaining plugins are then
     * skipped.
     */
    private boolean activeIntercept(ChannelHandlerContext ctx) {
        try {
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                boolean isIntercept = plugin.activeIntercept(this, agent.getAgentMeta(), null);
                if (isIntercept) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
        return false;
    }


    public void addBuffer(ChannelPacket packet) {
        this.dataQueue.add(packet);
    }

    @Override
    public void applyNewConfig() {
        try {
            // An exception from one plugin is logged, and the remaining plugins are not called.
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                plugin.applyNewConfig(this, agent.getAgentMeta());
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
    }

    /**
     * http请求过滤
     */
    protected boolean doHttpRequestFilter(final ChannelHandlerContext ctx, String destHost, int destPort,
                                          String destPath) {
        // Same pattern as activeIntercept: the first true wins, and an exception means not
        // intercepted.
        try {
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                boolean isIntercept = plugin.httpRequestIntercept(this, agent.getAgentMeta(), null, destHost,
                        destPort, destPath);
                if (isIntercept) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
        return false;
    }
    private String targetHost(HttpRequest request) throws MalformedURLException {
        // The Host header wins over the URI, and its port part is cut off, so "h:8080" gives "h".
        if (request.headers().contains("Host")) {
            String hostHeader = request.headers().get("Host");
            int colonIndex = hostHeader.indexOf(":");
            return colonIndex > -1 ? hostHeader.substring(0, colonIndex) : hostHeader;
        }
        return Utils.fixUrl(request.getUri()).getHost();
    }

    private int targetPort(HttpRequest request) throws MalformedURLException {
        if (request.headers().contains("Host")) {
            String hostHeader = request.headers().get("Host");
            int colonIndex = hostHeader.indexOf(":");
            // "h:8080" gives 8080 and a bare "h" gives 80; a non-numeric port throws
            // NumberFormatException. Without Host, the URL's port is used, or its scheme default
            // (80 for http, 443 for https).
            return colonIndex > -1 ? Integer.parseInt(hostHeader.substring(colonIndex + 1)) : 80;
        }
        URL url = Utils.fixUrl(request.getUri());
        return url.getPort() > -1 ? url.getPort() : url.getDefaultPort();
    }

    private ConnectBegin getConnectBegin(ChannelHandlerContext ctx, HttpRequest request) throws MalformedURLException {

        String host = targetHost(request);
        int port = targetPort(request);

        // The target comes from the same Host-first rules, so it matches what doHttpRequestFilter
        // was given.
        ConnectBegin connectBegin = new ConnectBegin(id(), AgentType.HttpProxy);
        connectBegin.setHost(host);
        connectBegin.setPort(port);
        return connectBegin;
    }


    private void init(final Channel channel) {

        // Splits client bytes into an HttpRequest followed by content parts ending with
        // LastHttpContent; the ByteArrayEncoder serves the response bytes written in
        // receivePartnerData.
        channel.pipeline().addLast(new HttpRequestDecoder());//解码器
        channel.pipeline().addLast(new ByteArrayEncoder());

        channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {
            @Override
            public void channelActive(final ChannelHandlerContext ctx) throws Exception {
                //do Intercept
                if (activeIntercept(ctx)) {
                    // For an intercepted connection, the timestamp and the read request below are
                    // skipped.
                    return ;
                }
                timeConnect = System.currentTimeMillis();
                //激活读事件，读取请求数据
                ctx.read();
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                // Marks the end for the duration log; stats are logged and handed to plugins
                // before the partner is told.
                timeResponse = System.currentTimeMillis();
                showTimeAndSizeLog();
                //触发连接完成的事件
                try {
                    for (IConnectionPlugin plugin : getConnectionPlugins()) {
                        plugin.onConnectOver(agent, null, requestUrl, workSuccess, timeConnect, timeResponse, (int) (sizeRequest + sizeResponse));
                    }
                } catch (Exception e) {
                    logger.error("Connection Plugin Execute Error!", e);
                }
                if (!isPartnerOpen()) {
                    logger.trace("对端已关闭，无需通知");
                } else {
                    logger.trace("notify: connection close");
                    routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
                }
                // Releases whatever the embedded encoder still holds once the client is gone.
                Utils.embeddedChannelCleanup(encoder);
                logger.debug("INACTIVE " + ctx.channel().toString());
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
                if (msg instanceof HttpRequest) {
                    HttpRequest request = (HttpRequest) msg;
                    // 判断http是否接收异常
                    DecoderResult result = request.getDecoderResult();
                    // A malformed request closes the client; the resulting channelInactive still
                    // reports to the plugins and the partner.
                    if (result.isFailure()) {
                        logger.warn("decoder result failure , result : {}", result.toString());
                        ctx.close();
                        return;
                    }

                    URL uri = Utils.fixUrl(request.getUri());
                    logger.info("dest uri : {}", uri.toString());
                    requestUrl = uri.toExternalForm();

                    // Evaluated once per HttpRequest; the flag then covers that request's content
                    // parts until the next HttpRequest arrives.
                    intercepted = doHttpRequestFilter(ctx, targetHost(request), targetPort(request), uri.getPath());
                    if (!intercepted) {
                        //放入建立连接的代理协议包
                        ConnectBegin connectBegin = getConnectBegin(ctx, request);

                        // Queued before the request bytes, which are only added in
                        // channelReadComplete, so the partner gets the target before any data.
                        addBuffer(connectBegin);
                        // Each request opens its own backend connection, so the server is asked to
                        // close it after the response; the client then sends its next request anew.
                        request.headers().set("Connection", "close");

                        // Configured replacements overwrite same-named headers, including
                        // Connection if one is listed.
                        if (agent.getEngineParams().getHttpHeaderReplaceEnable()) {

                            for (Map.Entry<String, String> one : agent.getEngineParams().getHttpHeaderReplaceSet()) {
                                request.headers().set(one.getKey(), one.getValue());
                            }
                        }
                    }
                }else if (msg instanceof LastHttpContent) {
                    logger.trace("last request data read from channel");
                }

                // An intercepted request opens no connection, so none of its parts is forwarded.
                if (!intercepted) {
                    // retain balances the release SimpleChannelInboundHandler performs after
                    // channelRead0, since the encoder also consumes the message.
                    encoder.writeOutbound(ReferenceCountUtil.retain(msg));
                }

            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // All parts encoded in one read batch become one DataPacket. E.g. a header and its
                // LastHttpContent read together give queue [ConnectBegin, data]; only the
                // ConnectBegin is sent now, and the data waits for onPartnerConnectSuccess.
                if (!isPartnerClosed()) {
                    byte[] bytes = Utils.getOutboundBytes(encoder);
                    if (bytes.length > 0) {
                        DataPacket data = new DataPacket(id());
                        data.setData(bytes);
                        sizeRequest += bytes.length;
                        addBuffer(data);
                    }
                    triggerSendToSwap();
                }
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常", cause);
                // Closing leads to channelInactive, which reports to the plugins and, if it is
                // still open, to the partner.
                ctx.close();
            }
        });
    }

    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                //连接成功后，初始化完毕，要求前端可以发送数据了
                ChannelPacket request = pollBuffer();
                logger.trace("notify: send request header data");

                // After the ConnectBegin, the queue head is the first encoded request data; later
                // packets follow via onPartnerWriteSuccess.
                routeSender.sendToRoute(request);
            }

            @Override
            public void onPartnerConnectFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                // Recorded so onConnectOver reports the failure; closing then leads to
                // channelInactive.
                workSuccess = false;
                logger.info(requestUrl);
                channel().close();
            }

            @Override
            public void onPartnerConnectClose(AgentConnection agentConnection, FeedbackPacket packet) {
                Utils.closeOnFlush(channel());
            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                // Each acknowledged write releases the next queued packet; once the queue is
                // empty, another client read is requested.
                if (!triggerSendToSwap()) {
                    //激活读事件
                    logger.trace("read data from channel");
                    channel().read();
                }
            }

            @Override
            public void onPartnerWriteFailure(AgentConnection agentConnection, FeedbackPacket packet) {
                workSuccess = false;
                channel().close();
            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, final DataPacket packet) {
                // Counted when handed to the channel, before the write completes.
                sizeResponse += packet.getData().length;
                channel().writeAndFlush(packet.getData())
                        .addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {
                                logger.trace("notify: write data success");
                                // This feedback is what lets the partner release its next response
                                // packet.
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
        return (InetSocketAddress) channel().remoteAddress();
    }

    /**
     * Removes and returns the queue head, or null when the queue is empty.
     */
    public ChannelPacket pollBuffer() {
        return dataQueue.poll();
    }

    private void showTimeAndSizeLog() {
        // Milliseconds from activation to close, with timeConnect taken in channelActive and
        // timeResponse in channelInactive.
        long totalUsed = timeResponse - timeConnect;
        logger.info("Http Proxy [{}] used {} ms, receive request size {} byte. back response size {} byte!",
                requestUrl, totalUsed, sizeRequest, sizeResponse);
    }

    /**
     * Returns true when a packet was sent and false on an empty queue; the false case is what
     * makes onPartnerWriteSuccess request a new client read.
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
