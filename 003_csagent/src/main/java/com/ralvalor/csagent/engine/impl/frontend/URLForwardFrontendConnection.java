/*
 * Forwards HTTP requests from a client connection to a destination taken from the matched agent's
 * metadata. Each decoded HttpRequest is checked by the connection plugins and gets the configured
 * header replacements, a Host header for the destination, "Connection: close" and a URI rewritten
 * from the local context to the destination context. It then passes a request filter before a
 * ConnectBegin is queued. Every part of a forwarded request is re-encoded to bytes by an embedded
 * HttpRequestEncoder, and the bytes are queued as a DataPacket at each read-complete. The queue is
 * drained one packet at a time by read-complete, connect success and each write-success feedback,
 * and a channel read is requested once it is empty. Responses from the partner are written back
 * and acknowledged, and plugins get the outcome on close.
 */
package com.ralvalor.csagent.engine.impl.frontend;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.AgentMeta;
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
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URL转发前端连接
 */
public class URLForwardFrontendConnection extends AgentConnection {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Ordered outgoing packets. For a forwarded request the ConnectBegin is added in channelRead0
     * and the encoded bytes at channelReadComplete, so the connect is routed ahead of its data.
     */
    private final Queue<ChannelPacket> dataQueue = new ConcurrentLinkedQueue<>();

    //日志配置数据
    protected String requestUrl;
    private final Agent matchAgent;
    private long timeConnect;
    /**
     * sizeRequest counts the encoded bytes of forwarded requests and sizeResponse the bytes
     * received from the partner; their sum is passed to the plugins on close.
     */
    private long sizeRequest = 0;
    private long sizeResponse = 0;
    private boolean workSuccess = true;
    /**
     * Set while the current request is intercepted by a plugin; its parts are then not forwarded.
     */
    private boolean intercepted;

    /**
     * 连接级别的上下文对象
     */
    private HashMap<String, Object> pluginContext = new HashMap<String,Object>();

    //编码器
    private EmbeddedChannel encoder;

    public URLForwardFrontendConnection(String id, Channel channel, RouteSender routeSender, Agent matchAgent) {
        super(id, channel, routeSender);
        this.matchAgent = matchAgent;
        //初始化编码器
        encoder = new EmbeddedChannel(new HttpRequestEncoder());
        // Set when the first request creates the connection (the channel is already active), so
        // it is recorded even when the request is later intercepted.
        timeConnect = System.currentTimeMillis();
        init(channel);
    }


    /**
     * 连接拦截
     */
    private boolean activeIntercept(ChannelHandlerContext ctx) {
        // Plugins are asked in order, and the first one that returns true intercepts. An exception
        // from any plugin skips the rest and counts as not intercepted.
        try{
            for(IConnectionPlugin plugin : getConnectionPlugins()){
                if(plugin.activeIntercept(this,matchAgent.getAgentMeta(),pluginContext)){
                    return true;
                }
            }
        }catch(Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
        return false;
    }

    @Override
    public void closeSync() {
        channel().close().syncUninterruptibly();
    }

    /**
     * 往缓冲区添加管道数据包
     */
    public void addBuffer(ChannelPacket packet) {
        dataQueue.add(packet);
    }

    /**
     * 应用新的配置
     */
    @Override
    public void applyNewConfig() {
        try{
            for(IConnectionPlugin plugin : getConnectionPlugins()){
                // An exception from one plugin skips all plugins after it.
                plugin.applyNewConfig(this,matchAgent.getAgentMeta());
            }
        }catch(Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
    }

    /**
     * 对请求进行过滤
     * @param host 请求路由
     * @param path Path路径
     */
    protected boolean doHttpRequestFilter(ChannelHandlerContext ctx,String host, int port, String path) {
        // Called with the destination after rewriting (host, port with the default of 80 applied,
        // and the rewritten path), so plugins filter on where the request will go. Error handling
        // matches activeIntercept.
        try{
            for(IConnectionPlugin plugin : getConnectionPlugins()){
                if(plugin.httpRequestIntercept(this,matchAgent.getAgentMeta(),pluginContext,host,port,path)){
                    return true;
                }
            }
        }catch(Exception e){
            logger.error("Connection Plugin Execute Error!",e);
        }
        return false;
    }

    /**
     * 提取访问的地址
     */
    private String getReplacedPath(String uri, Agent matchAgent) throws URISyntaxException {
        // Whatever follows the first occurrence of the local context in uri is appended to the
        // dest context, e.g. "/app/x?q=1" with "/app" and "/svc" gives "/svc/x?q=1"; a result
        // without a leading "/" gets one. If the local context is absent, offset is -1 and
        // copying starts at index length-1.
        String localContext = Utils.fixContextPath(matchAgent.getAgentMeta().getAgentContext());
        int offset = uri.indexOf(localContext);
        StringBuilder destPath = new StringBuilder(Utils.fixContextPath(matchAgent.getAgentMeta().getDestContext()));
        //提取路由字符串
        destPath.append(uri.substring(offset + localContext.length()));
        return destPath.indexOf("/") == 0 ? destPath.toString() : "/" + destPath;
    }

    private void init(Channel channel) {
        // encoder
        channel.pipeline().addLast(new ByteArrayEncoder());
        // Inbound messages arrive here as decoded HttpObjects, while replies to the client are the
        // partner's raw byte[], turned into buffers by the ByteArrayEncoder.
        channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {

                //触发连接完成的事件
                try{
                    for(IConnectionPlugin plugin : getConnectionPlugins()) {
                        // requestUrl is that of the last non-intercepted request, or null if no
                        // request got that far. The byte total is narrowed to int and wraps above
                        // Integer.MAX_VALUE.
                        plugin.onConnectOver(matchAgent, pluginContext, requestUrl, workSuccess, timeConnect, System.currentTimeMillis(), (int) (sizeRequest + sizeResponse));
                    }
                }catch(Exception e){
                    logger.error("Connection Plugin Execute Error!",e);
                }

                if(!isPartnerOpen()){
                    logger.trace("对端已关闭，无需通知");
                    //另一端关闭
                }else {
                    logger.trace("notify: connection close");
                    routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.CONNECT_CLOSE));
                }
                //在客户端连接关闭时处理编码器
                Utils.embeddedChannelCleanup(encoder);
                logger.debug("INACTIVE " + ctx.channel().toString());
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, HttpObject httpObject) throws Exception {
                if (httpObject instanceof HttpRequest) {
                    HttpRequest request = (HttpRequest) httpObject;
                    logger.debug("dest uri : {}", request.getUri());

                    //处理是否拦截
                    intercepted = activeIntercept(ctx);
                    if(!intercepted){
                        //处理请求头部替换信息
                        if (matchAgent.getEngineParams().getHttpHeaderReplaceEnable()) {
                            for (Map.Entry<String, String> one : matchAgent.getEngineParams().getHttpHeaderReplaceSet()) {
                                // set replaces any existing value of the header. Because this runs
                                // before the Host line, a configured Host value is overwritten.
                                request.headers().set(one.getKey(), one.getValue());
                            }
                        }

                        AgentMeta agentConfig = matchAgent.getAgentMeta();
                        String destHost = agentConfig.getDestHost();
                        // A port of 0 or below falls back to 80. For example, destPort -1 puts
                        // ":80" in the Host header and port 80 in the ConnectBegin.
                        int destPort = agentConfig.getDestPort() > 0 ? agentConfig.getDestPort() : 80;
                        request.headers().set("Host", Utils.extractHost(destHost) + ":" + destPort);
                        // Each request opens its own backend connection, so the server is asked to
                        // close it after the response; the client then sends its next request anew.
                        request.headers().set("Connection", "close");
                        String destPath = getReplacedPath(request.getUri(), matchAgent);
                        request.setUri(destPath);

                        // For example, host "h", port 8080 and path "/svc/x" give "h:8080/svc/x".
                        requestUrl = destHost + ":" + destPort + destPath;
                        logger.debug("will be forward to : {}", requestUrl);

                        //请求过滤处理
                        intercepted = doHttpRequestFilter(ctx,destHost,destPort,destPath);
                        if(!intercepted){
                            ConnectBegin packet = new ConnectBegin(id(), AgentType.URLForward);
                            packet.setHost(destHost);
                            packet.setPort(destPort);
                            // Only queued. It becomes the queue head that channelReadComplete
                            // routes, while the encoded request waits for connect success.
                            addBuffer(packet);
                        }
                    }else{
                        logger.debug("connection be activeIntercept!");
                    }
                } else if (httpObject instanceof LastHttpContent) {
                    logger.trace("last request data read from channel");
                }
                // SimpleChannelInboundHandler releases the message after channelRead0 returns. The
                // extra reference keeps it alive for the encoder, which consumes one.
                // Every HttpObject of a forwarded request, headers and content alike, goes through
                // the encoder; an intercepted request opens no connection and is not forwarded.
                if(!intercepted){
                    ReferenceCountUtil.retain(httpObject);
                    // Encoded bytes build up in the encoder's outbound buffer until
                    // channelReadComplete drains them, so several HttpObjects read in one pass
                    // become one DataPacket.
                    encoder.writeOutbound(httpObject);
                }
            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                // While the partner is closed, nothing is drained and the encoded bytes stay in
                // the encoder until the cleanup in channelInactive.
                if(!isPartnerClosed()){
                    //取出编码后的数据
                    byte[] packedBindata = Utils.getOutboundBytes(encoder);
                    // Nothing is queued for a connection never opened when only intercepted
                    // requests were read.
                    if(packedBindata.length > 0 || isPartnerOpen()){
                        // When the partner is open, a packet is queued even if no bytes were
                        // encoded.
                        DataPacket dataPacket = new DataPacket(id());
                        dataPacket.setData(packedBindata);
                        //缓存HTTP管道内容
                        sizeRequest+=packedBindata.length;
                        // triggerSendToSwap then routes only the queue head. For a new request
                        // that is the ConnectBegin, and this data packet waits for connect
                        // success.
                        addBuffer(dataPacket);
                    }

                    //尝试转发数据
                    triggerSendToSwap();
                }
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                //读取网络端口数据的时候出现未知异常
                logger.warn("连接未知异常", cause);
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
                logger.info("connect failure : " + requestUrl);
                // The failure reaches the plugins through channelInactive once the close
                // completes.
                workSuccess = false;
                channel().close();
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection agentConnection, FeedbackPacket packet) {
                // In the usual order the ConnectBegin was already polled, so the head here is the
                // first encoded request data. Later packets follow on write success.
                ChannelPacket pkg = pollBuffer();
                logger.trace("notify: send request header data");
                routeSender.sendToRoute(pkg);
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
                    logger.trace("read data from channel");
                    //如果管道没有数据转发，那么请求读取
                    channel().read();
                }
            }

            @Override
            public void receivePartnerData(AgentConnection agentConnection, DataPacket packet) {
                // Counted before the write completes, so bytes whose write then fails are
                // included.
                sizeResponse += packet.getData().length;
                channel().writeAndFlush(packet.getData()).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture channelFuture) throws Exception {
                        if (channelFuture.isSuccess()) {
                        logger.trace("notify: write data success");
                        routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_SUCCESS));
                        }else{
                            logger.debug("notify: write data failure",channelFuture.cause());
                            // workSuccess is cleared before WRITE_FAILURE is routed, so the
                            // plugins see the failure when the channel closes.
                            workSuccess = false;
                            routeSender.sendToRoute(new FeedbackPacket(id(), FeedbackPacket.WRITE_FAILURE));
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
     * 弹出缓存队列中的管道数据包
     */
    public ChannelPacket pollBuffer() {
        return dataQueue.poll();
    }

    /**
     * 转发缓冲区的首个数据包
     */
    public final boolean triggerSendToSwap() {
        // Polls at most one packet and returns false on an empty queue, which tells
        // onPartnerWriteSuccess to request another read.
        ChannelPacket packet = dataQueue.poll();
        if(packet != null)
            routeSender.sendToRoute(packet);
        else
            return false;
        return true;
    }
}
