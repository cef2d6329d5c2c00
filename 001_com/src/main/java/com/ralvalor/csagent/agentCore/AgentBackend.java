package com.ralvalor.csagent.agentCore;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.ralvalor.csagent.agentCore.consts.PacketSource;
import com.ralvalor.csagent.agentCore.metrics.MetricsFactory;
import com.ralvalor.csagent.agentCore.packet.ChannelPacket;
import com.ralvalor.csagent.agentCore.packet.ConnectBegin;
import com.ralvalor.csagent.agentCore.packet.FeedbackPacket;
import com.ralvalor.csagent.agentCore.packet.Packet;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理后台逻辑代理
 */
public class AgentBackend implements IRoutePacketListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentBackend.class);

    /**
     * A thread count of 0 lets Netty choose its default number of event loop threads.
     */
    public final NioEventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(0,
            new DefaultThreadFactory("AgentBackend-Connect"));
    protected final ExecutorService executorService;
    private final AgentRoute agentRoute;
    private final int connectTimeoutMillis;
    private final int connectIdleSeconds;
    private ConcurrentMap<String, AgentConnection> connectionMap = new ConcurrentHashMap<>();

    private Meter createMeter = MetricsFactory.metrics().meter("backend.connection.create.meter");
    private Meter closeMeter = MetricsFactory.metrics().meter("backend.connection.close.meter");
    private Timer connTimer = MetricsFactory.metrics().timer("backend.connection.timer");


    public AgentBackend(AgentRoute agentRoute) {
        this(agentRoute, Executors.newFixedThreadPool(10, new DefaultThreadFactory("AgentBackend")));
    }

    /**
     * Timeouts come from the system properties connectTimeoutMillis (default 10000 ms) and
     * connectIdleSeconds (default 60); a non-numeric value throws here.
     */
    public AgentBackend(AgentRoute agentRoute, final ExecutorService executorService) {
        this.agentRoute = agentRoute;
        this.agentRoute.addPacketListener(this);
        this.executorService = executorService;
        connectTimeoutMillis = Integer.parseInt(System.getProperty("connectTimeoutMillis", "10000"));
        connectIdleSeconds = Integer.parseInt(System.getProperty("connectIdleSeconds", "60"));
    }

    public int getConnectedCount() {
        return connectionMap.size();
    }

    public AgentConnection getConnection(String id) {
        return connectionMap.get(id);
    }

    private PacketSource getPacketSource() {
        return PacketSource.Backend;
    }


    /**
     * Pipeline for one outbound connection: optional logging, an idle timer, then a lifecycle
     * handler that registers the connection while its channel is open.
     */
    private void initBackendConnect(SocketChannel ch, final ConnectBegin connectBegin) throws Exception {
        if (PluginFactory.EnableLogging) {
            ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
        }
        // Reader and writer timeouts are 0 (off), so only connectIdleSeconds of total inactivity
        // fires ALL_IDLE.
        ch.pipeline().addLast(new IdleStateHandler(0, 0, connectIdleSeconds));
        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {

            private Timer.Context time;

            private AgentConnection conn;

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // The timer measures connection lifetime, from channelActive to channelInactive.
                time = connTimer.time();
                createMeter.mark();
                conn = MakerUtils.getMaker(connectBegin.getAgentType()).makeBackend(ctx.channel(),
                        connectBegin.getChannelId(), connectBegin.isLocal(), AgentBackend.this);
                // Registered only once the socket is active; until then, packets for this channel
                // other than ConnectBegin are dropped as unknown.
                connectionMap.put(conn.id(), conn);
                super.channelActive(ctx);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                connectionMap.remove(conn.id());
                closeMeter.mark();
                time.stop();
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                if (evt instanceof IdleStateEvent) {
                    IdleStateEvent e = (IdleStateEvent) evt;
                    if (e.state() == IdleState.ALL_IDLE) {
                        LOGGER.warn("Connection {} idle {} seconds , will close !!!", conn.id(), connectIdleSeconds);
                        // Closing leads to channelInactive, which removes the map entry and stops
                        // the timer.
                        ctx.close();
                    }
                }
            }
        });
    }


    /**
     * Accepts every ChannelPacket not produced by the backend, so it never consumes its own
     * packets.
     */
    @Override
    public boolean isReceive(Packet packet) {
        if (packet instanceof ChannelPacket) {
            ChannelPacket bean = (ChannelPacket) packet;
            return getPacketSource() != bean.getSource();
        }
        return false;
    }

    /**
     * For a known channel the packet is passed to its connection on the executor. For an unknown
     * channel only ConnectBegin opens a new outbound connection; anything else is logged and
     * dropped.
     */
    @Override
    public void onReceiveFromRoute(Packet packet, AgentRoute route) {
        final ChannelPacket bean = (ChannelPacket) packet;
        final AgentConnection connection = connectionMap.get(bean.getChannelId());
        if (connection != null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    connection.onReceiveFromRoute(bean);
                }
            });
        } else {
            if (bean instanceof ConnectBegin) {
                final ConnectBegin connectBegin = (ConnectBegin) bean;
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        LOGGER.debug("try connect " + connectBegin.getHost() + ":" + connectBegin.getPort());
                        Bootstrap b = new Bootstrap();
                        b.group(nioEventLoopGroup)
                                .channel(NioSocketChannel.class)
                                .handler(new ChannelInitializer<SocketChannel>() {
                                    @Override
                                    protected void initChannel(SocketChannel ch) throws Exception {
                                        initBackendConnect(ch, connectBegin);
                                    }
                                })
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMillis)
                                .option(ChannelOption.AUTO_READ, false);
                        ChannelFuture f = b.connect(connectBegin.getHost(), connectBegin.getPort());
                        f.addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future) {
                                // Only failure is reported here; success is handled by
                                // channelActive and the connection it creates.
                                if (!future.isSuccess()) {
                                    LOGGER.debug("notify: connect failure");
                                    // Type 2 is connect failure, the same code
                                    // AgentConnection.onReceiveFromRoute dispatches to
                                    // onPartnerConnectFailure.
                                    FeedbackPacket connectFailure = new FeedbackPacket(connectBegin.getChannelId(),
                                            FeedbackPacket.CONNECT_FAILURE);
                                    connectFailure.setSource(PacketSource.Backend);
                                    connectFailure.setLocal(connectBegin.isLocal());
                                    agentRoute.send(connectFailure);
                                    LOGGER.debug("close self channel");
                                    future.channel().close();
                                }
                            }
                        });
                    }
                });
            } else {
                LOGGER.warn("Ignore packet for {} !! class name is {}", bean.getChannelId(),
                        bean.getClass().getSimpleName());
            }
        }
    }


    public boolean sendToRoute(ChannelPacket packet) {
        // Precondition: the channel id must be registered, otherwise get returns null and this
        // throws NullPointerException.
        boolean routeLocal = connectionMap.get(packet.getChannelId()).isRouteLocal();
        packet.setLocal(routeLocal);
        packet.setSource(getPacketSource());

        return agentRoute.send(packet);
    }

    public void shutdown() throws Exception {
        // Interrupts running tasks and discards queued ones.
        executorService.shutdownNow();
    }

    public void startup() throws Exception {
        LOGGER.info("Start AgentBackend ....");
    }
}
