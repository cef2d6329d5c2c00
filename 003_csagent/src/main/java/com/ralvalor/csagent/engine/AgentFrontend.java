package com.ralvalor.csagent.engine;

import com.google.common.collect.Sets;
import com.ralvalor.csagent.engine.bean.EngineParams;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.consts.PacketSource;
import com.ralvalor.csagent.engine.impl.custom.UdpConnectionCloseEvent;
import com.ralvalor.csagent.engine.impl.frontend.HttpProxyFrontendConnection;
import com.ralvalor.csagent.engine.impl.frontend.SocksFrontendConnection;
import com.ralvalor.csagent.engine.impl.frontend.TcpForwardFrontendConnection;
import com.ralvalor.csagent.engine.impl.frontend.URLForwardFrontendConnection;
import com.ralvalor.csagent.engine.impl.frontend.UdpForwardFrontendConnection;
import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;
import com.ralvalor.csagent.engine.packet.Packet;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.EncoderUtils;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Front end of the agents. It keeps one Agent per meta id, accepts connections on the listened
 * ports, and hands route packets to whichever agent holds the channel id. Real teardown runs in
 * InnerPacketListener.close, not in shutdown().
 */
public class AgentFrontend implements IWidget<Void> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by AgentMeta id; holds at most one Agent per id. Concurrent, because the route loops and
     * the timeout task iterate it while agents are added or removed.
     */
    private Map<String, Agent> agentServiceMap = new ConcurrentHashMap<>();

    private PortListenManager portListenManager;

    private EngineParams engineParams;

    // 任务消息转发器
    private AgentRoute route;

    private final IRoutePacketListener routePacketListener;

    // 定时检测连接超时
    protected final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new DefaultThreadFactory("AgentFront-Timeout"));

    /**
     * Concurrent set, so plugins can be added or removed while close() or connection setup
     * iterates it.
     */
    private final Set<IConnectionPlugin> connectionPluginSet = Sets.newConcurrentHashSet();

    public void addConnectionPlugin(IConnectionPlugin connectionPlugin){
        connectionPluginSet.add(connectionPlugin);
    }

    public void removeConnectionPlugin(IConnectionPlugin connectionPlugin){
        connectionPluginSet.remove(connectionPlugin);
    }

    /**
     * route stays null until AgentRoute.addPacketListener calls InnerPacketListener.init.
     * channelInit reads route, so the listener must be registered before connections arrive.
     */
    public AgentFrontend(EngineParams engineParams) {
        portListenManager = new PortListenManager(engineParams, this);
        this.engineParams = engineParams;
        this.routePacketListener = new InnerPacketListener();
    }

    /**
     * A duplicate id is ignored and the existing Agent keeps its old meta. The map entry is added
     * only after registerListen returns, so a failed listen leaves no entry.
     */
    public void addAgentService(final AgentMeta agentMeta) throws Exception {
        if (!agentServiceMap.containsKey(agentMeta.getId())) {
            Agent agent = new Agent(this, agentMeta);
            portListenManager.registerListen(agent);
            agentServiceMap.put(agentMeta.getId(), agent);
        }
    }

    // 新的连接请求
    protected void channelInit(Channel channel, final PortContext portContext) {

        final int agentType = portContext.getAgentType();

        logger.trace("channel init : {}", AgentType.toDesc(agentType));

        // Type 5 connections are created per datagram sender in udpChannelInit, not per channel.
        if (AgentType.UdpForward == agentType) {

            Agent agent = portContext.firstAgent();

            udpChannelInit(channel, agent);

        } else if (AgentType.URLForward == agentType) {

            // A type 2 port may carry several agents; the agent is picked later from the request
            // path.
            urlForwardChannelInit(channel, portContext);

        } else {

            // An agent that routes through the swap cannot serve while the swap is down;
            // route-local agents are not affected.
            final Agent agent = portContext.firstAgent();

            // 判断datatrans连接
            if(! agent.isRouteLocal() && ! route.isSwapConnected()) {

                // 没有连接上datatrans则终止连接
                if(AgentType.HttpProxy == agentType) {

                    // Type 3 clients get a 503 response instead of a bare close. The encoder is
                    // appended so the full response object can be written.
                    logger.warn("dataswap not connected ! http proxy close {}", channel.remoteAddress());

                    DefaultFullHttpResponse notFount = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE, Unpooled.wrappedBuffer("dataswap is disconnected!".getBytes()));

                    channel.pipeline().addLast(new HttpResponseEncoder());

                    channel.writeAndFlush(notFount).addListener(ChannelFutureListener.CLOSE);

                }else {
                    logger.warn("dataswap not connected ! tcp close {}", channel.remoteAddress());

                    channel.close();
                }

                return;
            }

            // Throws IllegalArgumentException for types other than 1 to 4.
            AgentConnection agentConnection = getAgentConnection(channel, agent);

            agentConnection.setConnectionPlugins(connectionPluginSet);

            agent.addConnection(agentConnection);

            final String connId = agentConnection.id(); // 构造连接删除信息

            // Removes the connection from its agent when the channel goes inactive. super is
            // called first, so later handlers see channelInactive before the removal.
            channel.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                    super.channelInactive(ctx);
                    logger.trace("close connection {}", connId);
                    agent.removeConnection(connId);
                }
            });
        }
    }

    /**
     * The connection id comes from Utils.channelId. onReceiveFromRoute later finds connections by
     * packet channel id.
     */
    private AgentConnection getAgentConnection(Channel channel, Agent agent) {

        final int agentType = agent.getAgentType();

        AgentConnection connection;

        // 获取连接类型
        if (AgentType.HttpProxy == agentType) {

            connection = new HttpProxyFrontendConnection(Utils.channelId(channel), channel, getRouteSender(agent.isRouteLocal()), agent);

        } else if (AgentType.TcpForward == agentType) {

            connection = new TcpForwardFrontendConnection(Utils.channelId(channel), channel, getRouteSender(agent.isRouteLocal()), agent);

        } else if (AgentType.Socks == agentType) {

            connection = new SocksFrontendConnection(Utils.channelId(channel), channel, getRouteSender(agent.isRouteLocal()), agent);

        } else if(AgentType.URLForward == agentType) {

            connection = new URLForwardFrontendConnection(Utils.channelId(channel), channel, getRouteSender(agent.isRouteLocal()), agent);

        }else {
            throw new IllegalArgumentException("AgentType : " + agentType);
        }
        return connection;
    }

    /**
     * Decodes the first request and picks an agent by path. It then removes itself and re-fires
     * the request so the new connection's handlers receive it.
     */
    private void urlForwardChannelInit(Channel channel, final PortContext portContext) {

        channel.pipeline().addLast(new HttpRequestDecoder());

        channel.pipeline().addLast(new SimpleChannelInboundHandler<HttpObject>() {

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                super.channelActive(ctx);
                ctx.read();
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
                if (msg instanceof HttpRequest) {

                    HttpRequest request = (HttpRequest) msg;

                    logger.debug("dest uri : {}", request.getUri());

                    final Agent matchAgent = getMatchAgentService(request, portContext.getAgents());

                    if (matchAgent != null) {

                        // 判断datatrans连接
                        if(! matchAgent.isRouteLocal() && ! route.isSwapConnected()) {

                            DefaultFullHttpResponse notFount = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE, Unpooled.wrappedBuffer("dataswap is disconnected!".getBytes()));

                            ctx.pipeline().addLast(new HttpResponseEncoder());

                            ctx.channel().writeAndFlush(notFount).addListener(ChannelFutureListener.CLOSE);

                            return;
                        }

                        AgentConnection connection = getAgentConnection(ctx.channel(), matchAgent);

                        connection.setConnectionPlugins(connectionPluginSet);

                        matchAgent.addConnection(connection);

                        final String connId = connection.id(); // 构造连接删除信息

                        ctx.pipeline().addFirst(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                super.channelInactive(ctx);
                                logger.trace("close connection {}", connId);
                                matchAgent.removeConnection(connId);
                            }
                        });

                        // Removed before re-firing, so later requests on this channel are not
                        // matched again.
                        ctx.pipeline().remove(this);

                        ctx.fireChannelRead(msg);

                    } else {

                        logger.debug("dest uri match no agentService , will be close with 404!");

                        DefaultFullHttpResponse notFount = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND, Unpooled.wrappedBuffer("FILE NOT FOUND !".getBytes()));

                        // Encoded to bytes here rather than through an HttpResponseEncoder, unlike
                        // the 503 path above. The pipeline has no byte[] encoder, so the bytes go
                        // out wrapped in a ByteBuf.
                        byte[] bytes = EncoderUtils.encodehttpResponse(notFount);

                        ctx.writeAndFlush(Unpooled.wrappedBuffer(bytes)).addListener(ChannelFutureListener.CLOSE);

                    }
                }
            }
        });
    }

    /**
     * The first agent whose fixed context path is a prefix of the URI path wins, so list order
     * matters. A "/a" agent listed first also takes "/ab/x". An empty list, or no match, gives
     * null and a 404. A malformed URI throws out of channelRead0.
     */
    private static Agent getMatchAgentService(HttpRequest request, List<Agent> agents) throws URISyntaxException {

        for (Agent one : agents) {
            String localContext = Utils.fixContextPath(one.getAgentMeta().getAgentContext());

            String actualPath = new URI(request.getUri()).getPath();

            if (actualPath.startsWith(localContext)) {
                return one;
            }
        }

        return null;
    }

    /**
     * Datagrams are dropped, not answered, while the swap is down for a swap-routed agent.
     */
    private void udpChannelInit(Channel channel, final Agent udpAgent) {

        channel.pipeline().addLast(new SimpleChannelInboundHandler<DatagramPacket>() {

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {

                if(! udpAgent.isRouteLocal() && ! route.isSwapConnected()) {

                    logger.warn("dataswap not connected ! udp ignore {}", msg.sender());

                    return ;
                }

                String sourceIp = msg.sender().getAddress().getHostAddress();

                int sourcePort = msg.sender().getPort();

                int localPort = ((InetSocketAddress) ctx.channel().localAddress()).getPort();

                String destIp = udpAgent.getAgentMeta().getDestHost();

                int destPort = udpAgent.getAgentMeta().getDestPort();

                // One connection per sender, local port and destination, e.g.
                // "UDP#ip:40000#9000#host:53". A new sender port gives a new connection.
                String connectId = "UDP#" + sourceIp + ":" + sourcePort + "#" + localPort + "#" + destIp + ":" + destPort;

                // channelRead0 runs on this channel's event loop, so the check and the add are not
                // interleaved with another datagram on the same channel.
                if (!udpAgent.containsConnection(connectId)) {

                    UdpForwardFrontendConnection connection = new UdpForwardFrontendConnection(connectId, ctx.channel(), getRouteSender(udpAgent.isRouteLocal()), udpAgent, msg.sender());

                    connection.setConnectionPlugins(connectionPluginSet);

                    udpAgent.addConnection(connection);

                }

                ((UdpForwardFrontendConnection) udpAgent.getConnection(connectId)).onReceiveDatagramPacket(msg);
            }

            // The close event is consumed here and not passed on. The next datagram from the same
            // sender creates a fresh connection.
            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

                if (evt instanceof UdpConnectionCloseEvent) {
                    String id = ((UdpConnectionCloseEvent) evt).getConnectionId();
                    udpAgent.removeConnection(id);
                }
            }
        });
    }

    private RouteSender getRouteSender(boolean routeLocal) {
        return new RouteSender(route, PacketSource.Frontend, routeLocal);
    }

    public Agent getAgentService(String id) {
        return agentServiceMap.get(id);
    }

    public EngineParams getEngineParams() {
        return engineParams;
    }

    public Set<String> getAgentServiceIds() {
        return agentServiceMap.keySet();
    }

    public IRoutePacketListener getRoutePacketListener() {
        return routePacketListener;
    }

    /**
     * An unknown id throws IllegalArgumentException from Assert. Connections are closed and the
     * port is released before the map entry is dropped.
     */
    public void removeAgentService(String id) throws Exception {
        Agent agent = agentServiceMap.get(id);

        Assert.notNull(agent, "id为" + id + "的代理服务不存在");

        agent.closeAllConnection();

        portListenManager.unregisterListen(agent);

        agentServiceMap.remove(id);
    }

    /**
     * Intentionally empty. Teardown happens in InnerPacketListener.close, which AgentRoute calls
     * after stopping the swap.
     */
    @Override
    public void shutdown() {
        // 不在这里执行关闭操作！
        // 先关闭消息转发组件，然后再调用每个该类close函数，在router的listener里调用。
    }

    @Override
    public boolean isRunning() {
        return portListenManager.isRunning();
    }

    @Override
    public Void startup() throws Exception {

        logger.debug("Start AgentFrontend....");

        portListenManager.startup();

        // 定时检测所有连接是否已经超时，每10s一次
        executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Agent one : agentServiceMap.values()) {
                        one.checkConnectionTimeout();
                    }
                }catch (Exception e) {
                    logger.error("AgentFrontend timeout check error! ", e);
                }
            }
        }, 10, 10, TimeUnit.SECONDS);

        logger.info("Start AgentFrontend Over!!!");

        return null;
    }

    /**
     * Unknown ids are ignored. A change of port, type or route-local closes all connections and
     * re-listens; any other change is applied in place.
     */
    public void updateAgentMeta(final AgentMeta newCfg) throws Exception {

        Agent agent = agentServiceMap.get(newCfg.getId());

        if (agent != null) {

            boolean needRestart = false; // 是否需要重启启动代理服务

            if(agentPortChange(newCfg, agent) || agentTypeChange(newCfg, agent) || routeLocalChange(newCfg, agent)) {

                needRestart = true;
            }

            if(needRestart) {

                agent.closeAllConnection();

                portListenManager.unregisterListen(agent);
            }

            // Must follow the three comparisons and the unregister, which use the agent's old values.
            agent.resetMeta(newCfg);

            if(needRestart) {

                portListenManager.registerListen(agent);

            }else {
                agent.applyNewConfig(); // 应用新配置
            }
        }
    }

    private boolean routeLocalChange(AgentMeta newCfg, Agent agent) {
        return !agent.isRouteLocal().equals(newCfg.isRouteLocal());
    }

    private boolean agentTypeChange(AgentMeta newCfg, Agent agent) {
        return !agent.getAgentType().equals(newCfg.getAgentType());
    }

    private boolean agentPortChange(AgentMeta newCfg, Agent agent) {
        return !agent.getAgentPort().equals(newCfg.getAgentPort());
    }

    /**
     * Accepts only ChannelPackets whose source is not Frontend, so packets this side sends are
     * never routed back to it.
     */
    class InnerPacketListener implements IRoutePacketListener {

        @Override
        public boolean isReceive(Packet bean) {
            if (bean instanceof ChannelPacket) {
                return ((ChannelPacket) bean).getSource() != PacketSource.Frontend;
            }
            return false;
        }

        @Override
        public void init(AgentRoute route) {
            // May run only once; a second route throws IllegalArgumentException.
            Assert.isNull(AgentFrontend.this.route);
            AgentFrontend.this.route = route;
        }

        @Override
        public void close() {

            logger.debug("close AgentFrontend begin");

            // Timeout checks stop first so they do not run against connections being closed below.
            executorService.shutdownNow();

            // 关闭插件
            for (IConnectionPlugin one : connectionPluginSet) {
                one.onPluginDestroy();
            }

            for (Agent one : agentServiceMap.values()) {
                one.closeAllConnection();
            }

            portListenManager.shutdown();

            logger.info("close AgentFrontend over");
        }

        @Override
        public void onReceiveFromRoute(Packet packet, AgentRoute route) {
            ChannelPacket bean = (ChannelPacket) packet;

            for(Agent one : agentServiceMap.values()) {
                if(one.containsConnection(bean.getChannelId())) {
                    one.onReceiveFromRoute(bean);
                    return ;
                }
            }

            if(bean instanceof DataPacket && ((DataPacket) bean).isUdp()) {

                FeedbackPacket feedbackPacket = new FeedbackPacket(bean.getChannelId(), FeedbackPacket.CONNECT_CLOSE);

                feedbackPacket.setLocal(bean.isLocal());

                feedbackPacket.setSource(PacketSource.Frontend);

                route.send(feedbackPacket);
            }else {

                Utils.loggingIgnorePacket(bean, logger);
            }
        }

        @Override
        public void routeSwapDisconnected() {

            for(Agent one: agentServiceMap.values())  {
                if(! one.isRouteLocal()) {
                    one.closeAllConnection();
                }
            }
        }
    }
}
