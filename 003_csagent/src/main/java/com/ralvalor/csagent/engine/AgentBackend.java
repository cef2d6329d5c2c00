/*
 * Runs the backend side of the forwarding engine. A channel packet from the route that a backend
 * did not send goes to the connection already registered under its channel id; for a new id, a
 * ConnectBegin opens an outbound TCP connection and UDP data opens a local UDP session. Each new
 * channel is put into a shared map by its initializer and taken out when it closes. Failed
 * connects or binds are sent back through the route as feedback, and a periodic sweep closes idle
 * connections. The listener's init must set the route before traffic arrives.
 */
package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.bean.EngineParams;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.consts.PacketSource;
import com.ralvalor.csagent.engine.impl.backend.TcpForwardBackendConnection;
import com.ralvalor.csagent.engine.impl.backend.UdpForwardBackendConnection;
import com.ralvalor.csagent.engine.packet.ChannelPacket;
import com.ralvalor.csagent.engine.packet.ConnectBegin;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;
import com.ralvalor.csagent.engine.packet.Packet;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作为Backend服务的主体
 */
public class AgentBackend implements IWidget<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentBackend.class);

    /**
     * Thread count 0 lets Netty pick its default size; this one group carries every outbound TCP
     * channel and local UDP channel the backend opens.
     */
    public final NioEventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("AgentBackend-Connect"));

    protected final ScheduledExecutorService executorService;
    private final EngineParams engineParams;

    /**
     * Keyed by channel id, filled in initBackendConnect and emptied by each channel's close
     * listener; onReceiveFromRoute uses it to tell a known channel from a new one.
     */
    private ConcurrentMap<String, AgentConnection> connectionMap = new ConcurrentHashMap<String, AgentConnection>();

    /**
     * Set by InnerPacketListener.init; every RouteSender and failure feedback built later reads
     * it, so init must run before the first packet arrives.
     */
    private AgentRoute route;

    private final IRoutePacketListener routePacketListener;

    public AgentBackend(EngineParams engineParams) {
        // Ten scheduled threads run the timeout sweep and TCP connect attempts. Packets reach a
        // connection on its channel's event loop, in the order the route hands them over.
        this(Executors.newScheduledThreadPool(10, new DefaultThreadFactory("AgentBackend")), engineParams);
    }

    /**
     * The route listener's close calls shutdownNow on this executor, so the backend owns whatever
     * executor is passed in.
     */
    public AgentBackend(ScheduledExecutorService executorService, EngineParams engineParams) {
        this.executorService = executorService;
        this.engineParams = engineParams;
        this.routePacketListener = new InnerPacketListener();
    }

    public IRoutePacketListener getRoutePacketListener() {
        return routePacketListener;
    }

    /**
     * Live number of registered channels, not a running total.
     */
    public int getConnectedCount() {
        return connectionMap.size();
    }

    public AgentConnection getConnection(String id) {
        return connectionMap.get(id);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean isRunning() {
        // Stays true until both the executor and the event loop group have terminated, which the
        // route listener's close brings about.
        return !executorService.isTerminated() || !nioEventLoopGroup.isTerminated();
    }

    @Override
    public Void startup() throws Exception {
        LOGGER.debug("Start AgentBackend begin....");

        // Both the first delay and the gap are 10 s, so a connection is closed at the first sweep
        // at or past its limit: with a 60000 ms limit it is closed between about 60 and 70 s after
        // its last traffic.
        executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (AgentConnection one : connectionMap.values()) {
                    Integer idleMillis;
                    // The limit is chosen by connection class here, whereas Agent chooses it by
                    // agent type.
                    if (one instanceof UdpForwardBackendConnection) {
                        //UDP连接
                        idleMillis = engineParams.getUdpSessionIdleMillis();
                    } else {
                        //TCP连接
                        idleMillis = engineParams.getConnectIdleMillis();
                    }
                    one.checkTimeout(idleMillis);
                }
            }
        }, 10, 10, TimeUnit.SECONDS);

        LOGGER.info("Start AgentBackend over ....");
        return null;
    }

    class InnerPacketListener implements IRoutePacketListener {

        @Override
        public boolean isReceive(Packet packet) {
            // Only channel packets not sourced from a backend are taken, so feedback this backend
            // sends through the route is never handed back to it.
            if (packet instanceof ChannelPacket) {
                ChannelPacket bean = (ChannelPacket) packet;
                return PacketSource.Backend != bean.getSource();
            }
            return false;
        }

        @Override
        public void init(AgentRoute route) {
            // Stores the route in the enclosing backend, where the connection factories read it.
            AgentBackend.this.route = route;
        }

        @Override
        public void close() {
            LOGGER.debug("close AgentBackend begin");

            // Stops the sweep and queued connect tasks before the connections are closed.
            executorService.shutdownNow();

            // Closed one by one through closeSync on the closing thread.
            for (AgentConnection one : connectionMap.values()) {
                one.closeSync();
            }

            // Blocks until the event loops have finished, so close returns only after pending
            // channel work is done.
            nioEventLoopGroup.shutdownGracefully().awaitUninterruptibly();

            LOGGER.info("close AgentBackend over");
        }

        @Override
        public void onReceiveFromRoute(Packet packet, AgentRoute route) {
            final ChannelPacket bean = (ChannelPacket) packet;
            // For a known channel, delivery runs on the channel's own event loop, so its packets are
            // handled one at a time and in order. For an unknown channel, only a ConnectBegin opens
            // a TCP connection and only UDP data opens a UDP session. Anything else is logged and
            // dropped.
            final AgentConnection connection = connectionMap.get(bean.getChannelId());
            if (connection != null) {
                connection.channel().eventLoop().execute(new Runnable() {
                    @Override
                    public void run() {
                        connection.onReceiveFromRoute(bean);
                    }
                });
            } else if (bean instanceof ConnectBegin) {
                createTcpConnection((ConnectBegin) bean);
            } else if (bean instanceof DataPacket && ((DataPacket) bean).isUdp()) {
                createUdpConnection((DataPacket) bean);
            } else {
                Utils.loggingIgnorePacket(bean, LOGGER);
            }
        }

        @Override
        public void routeSwapDisconnected() {
            // Only connections whose RouteSender is not route-local are closed; those created from
            // local packets keep running.
            for (AgentConnection one : connectionMap.values()) {
                if (!one.getRouteSender().isRouteLocal()) {
                    one.closeSync();
                }
            }
        }

    }

    /**
     * The packet that triggered the session is kept and replayed once the channel is active, so
     * the first datagram is not lost. Binding to port 0 lets the system pick a free local port.
     */
    private void createUdpConnection(final DataPacket udpData) {
        Bootstrap b = new Bootstrap();
        b.group(nioEventLoopGroup)
                .channel(NioDatagramChannel.class)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) throws Exception {
                        // Registers the session under the packet's channel id, always as a
                        // UdpForward connection.
                        initBackendConnect(ch, udpData, AgentType.UdpForward);

                        ch.pipeline().addLast(
                                new ChannelInboundHandlerAdapter() {
                                    @Override
                                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                        super.channelActive(ctx);
                                        // The connection is looked up by id at activation; if no
                                        // entry exists by then, the first datagram is dropped.
                                        AgentConnection connection = connectionMap.get(udpData.getChannelId());
                                        if (connection != null) {
                                            connection.onReceiveFromRoute(udpData);
                                        }
                                    }
                                }
                        );
                    }
                })
                // Waited for (a local bind ends at once), so the session is registered before the
                // route hands over the next datagram of the same channel id.
                .bind(0)
                .addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // On failure the sender learns of it through a BIND_FAILURE feedback with
                        // source Backend, so this backend's own listener ignores it, keeping the
                        // triggering packet's local flag.
                        if (!future.isSuccess()) {
                            LOGGER.warn("udp bind for {} failure!!!", udpData.getChannelId());
                            LOGGER.debug("notify: connect failure");
                            //通知Port
                            FeedbackPacket bindFailure = new FeedbackPacket(udpData.getChannelId(), FeedbackPacket.BIND_FAILURE);
                            bindFailure.setSource(PacketSource.Backend);
                            bindFailure.setLocal(udpData.isLocal());
                            route.send(bindFailure);

                            LOGGER.debug("close self channel");
                            // If the session was registered, closing the channel fires its close
                            // listener, which removes it from the map.
                            future.channel().close();
                        }
                    }
                }).awaitUninterruptibly();
    }

    /**
     * The host string goes through Utils.extractHost and the connect is started on the executor,
     * so the route's thread only queues the task. Until initChannel registers the connection,
     * further packets for this channel id find no entry and are logged and dropped.
     */
    private void createTcpConnection(final ConnectBegin connectBegin) {
        final String connectHost = Utils.extractHost(connectBegin.getHost());
        final Integer connectPort = connectBegin.getPort();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("try connect " + connectHost + ":" + connectPort);
                //尝试连接
                Bootstrap b = new Bootstrap();
                b.group(nioEventLoopGroup)
                        .channel(NioSocketChannel.class)
                        .handler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) throws Exception {
                                initBackendConnect(ch, connectBegin, connectBegin.getAgentType());
                            }
                        })
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, engineParams.getConnectTimeoutMillis())
                        .option(ChannelOption.AUTO_READ, false);

                b.connect(connectHost, connectPort).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        // A failed connect is reported as CONNECT_FAILURE with source Backend and
                        // the request's local flag, then the channel is closed, which removes any
                        // registered connection through its close listener.
                        if (!future.isSuccess()) {
                            LOGGER.warn("connect {}:{} failure!!!", connectHost, connectPort);
                            LOGGER.debug("notify: connect failure");
                            //通知Agent
                            FeedbackPacket connectFailure = new FeedbackPacket(connectBegin.getChannelId(), FeedbackPacket.CONNECT_FAILURE);
                            connectFailure.setSource(PacketSource.Backend);
                            connectFailure.setLocal(connectBegin.isLocal());
                            route.send(connectFailure);

                            LOGGER.debug("close self channel");
                            future.channel().close();
                        }
                    }
                });
            }
        });
    }

    private void initBackendConnect(final Channel ch, ChannelPacket packet, int agentType) throws Exception {
        // When PluginFactory.EnableLogging is set, the logging handler goes first in the pipeline,
        // ahead of anything added later.
        if (PluginFactory.EnableLogging) {
            ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
        }

        final String channelId = packet.getChannelId();

        // The connection class comes from the agentType argument; an unknown type throws before
        // anything is put in the map.
        final AgentConnection conn = getAgentConnection(ch, channelId, packet.isLocal(), agentType);
        // Registered before the channel becomes active, so packets for this channel id can find
        // it. The entry is removed when the channel closes, unless a newer connection holds it.
        connectionMap.put(conn.id(), conn);

        ch.closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                connectionMap.remove(channelId, conn);
            }
        });
    }

    /**
     * TcpForward, URLForward, HttpProxy and Socks all map to the TCP connection class, UdpForward
     * maps to the UDP one, and any other value throws IllegalArgumentException.
     */
    private AgentConnection getAgentConnection(Channel ch, String channelId, boolean local, int agentType) {
        AgentConnection conn;
        switch (agentType) {
            case AgentType.TcpForward:
            case AgentType.URLForward:
            case AgentType.HttpProxy:
            case AgentType.Socks:
                conn = new TcpForwardBackendConnection(channelId, ch, getRouteSender(local));
                break;
            case AgentType.UdpForward:
                conn = new UdpForwardBackendConnection(channelId, ch, getRouteSender(local));
                break;
            default:
                throw new IllegalArgumentException("AgentType : " + agentType);
        }
        return conn;
    }

    private RouteSender getRouteSender(boolean isRouteLocal) {
        // Each connection gets its own sender over the current route, tagging what it sends with
        // source Backend and the given local flag.
        return new RouteSender(route, PacketSource.Backend, isRouteLocal);
    }
}
