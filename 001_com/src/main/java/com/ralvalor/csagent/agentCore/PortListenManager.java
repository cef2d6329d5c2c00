package com.ralvalor.csagent.agentCore;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.ralvalor.csagent.agentCore.metrics.MetricsFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 端口监听管理器
 * <p>
 * 注册和注销新的端口监听服务
 */
public class PortListenManager implements IWidget {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    //----------- 监听服务基础配置 ^⌣^ ------------//
    private ServerBootstrap serverBootstrap; // nettyServer服务
    private int connectIdleSeconds;// 链接闲置超时时间

    //----------- 监听服务构造信息 ^⌣^ ----------//
    private ConcurrentMap<Integer, PortContext> portContextMap = new ConcurrentHashMap<Integer, PortContext>(); // Agent程序listen的port -> PortContext
    /**
     * An entry is written only after its bind has completed, and removed when the port's last
     * service unregisters.
     */
    private ConcurrentMap<Integer, NioServerSocketChannel> serverSocketChannelMap = new ConcurrentHashMap<Integer, NioServerSocketChannel>(); // PortListenManager listen的port
    // ServerSocketChannel

    private  Meter createMeter = MetricsFactory.metrics().meter("frontend.connection.create.meter");
    private  Meter closeMeter =  MetricsFactory.metrics().meter("frontend.connection.close.meter");

    private  Timer connTimer = MetricsFactory.metrics().timer("frontend.connection.timer");

    /**
     * 根据port注册新的监听服务
     *
     * @param agentPort
     * @throws InterruptedException
     */
    private void bindListen(Integer agentPort) throws InterruptedException {
        // sync() blocks until the port is bound and rethrows a bind failure. In that case nothing
        // is recorded for the port.
        NioServerSocketChannel serverSocketChannel = (NioServerSocketChannel) serverBootstrap.bind(agentPort).sync().channel();
        serverSocketChannelMap.put(agentPort, serverSocketChannel);
    }

    public Set<Integer> getListenPorts() {
        return portContextMap.keySet();
    }

    public PortContext getPortContext(Integer port) {
        return portContextMap.get(port);
    }

    /**
     * 初始化完成时创建Connection通道
     */
    public void onChannelInit(final int port, final SocketChannel channel) {
        if (PluginFactory.EnableLogging)
            channel.pipeline().addLast(new LoggingHandler(LogLevel.INFO));

        // Connections accepted between the bind and the storing of the context, or after the last
        // service unregistered, end up here and are closed.
        if (!this.portContextMap.containsKey(port)) {
            logger.warn("端口{}无服务？", port);
            channel.close();
            return;
        }

        PortContext portContext = this.portContextMap.get(port);

        // Only the all-idle timer is armed, because 0 disables the read and write checks. Its
        // event travels on to the handler below.
        channel.pipeline().addLast(new IdleStateHandler(0, 0, connectIdleSeconds));

        // The port's type must be registered in MakerUtils, otherwise getMaker returns null here.
        final AgentConnection conn = MakerUtils.getMaker(portContext.getAgentType()).makeFrontend(channel, portContext);

        // Added after the maker's handlers, so idle events reach this handler only if those
        // handlers pass them on.
        channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {

            private Timer.Context time;

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                time = connTimer.time();
                createMeter.mark();
                super.channelActive(ctx);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                closeMeter.mark();
                time.stop();
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                // Other user events are not passed further down the pipeline.
                if (evt instanceof IdleStateEvent) {
                    IdleStateEvent e = (IdleStateEvent) evt;
                    if (e.state() == IdleState.ALL_IDLE) {
                        logger.warn("Connection {} idle {} seconds , will close !!!", conn.id(), connectIdleSeconds);
                        ctx.close();
                    }// end IdleState.ALL_IDLE
                }// end IdleStateEvent before
            }
        });
    }

    /**
     * 开启服务监听
     *
     * @param agentService
     */
    public void registerListen(AgentService agentService) throws Exception {
        Integer agentPort = agentService.getAgentPort();
        // Sharing is decided by the type already bound to the port. The new service's own type is
        // not checked, and it joins under the existing type.
        if (this.portContextMap.containsKey(agentPort)) {
            PortContext portContext = this.portContextMap.get(agentPort);

            if (!MakerUtils.getMaker(portContext.getAgentType()).supportPortShare()) {
                throw new IllegalArgumentException("不支持端口共享!");
            }

            portContext.addAgentService(agentService);
        } else {
            // The first registration starts the bootstrap lazily, including after a shutdown.
            if (this.serverBootstrap == null) // 没启动
                startup();

            bindListen(agentPort);
            PortContext portContext = new PortContext(agentPort, agentService.getAgentType());
            portContext.addAgentService(agentService);
            // Stored only after binding, so a failed bind leaves no context behind.
            this.portContextMap.put(agentPort, portContext);
        }
    }

    @Override
    public void shutdown() throws Exception {
        // Listeners are closed before the event loops, so no new connection is accepted during
        // shutdown.
        Iterator<NioServerSocketChannel> iterator = serverSocketChannelMap.values().iterator();
        while (iterator.hasNext()) {
            ServerSocketChannel one = iterator.next();
            one.close().sync();
        }
        if (this.serverBootstrap != null) {
            this.serverBootstrap.group().shutdownGracefully();
            this.serverBootstrap.childGroup().shutdownGracefully();
            // Cleared so that the next registerListen runs startup() again.
            this.serverBootstrap = null;
        }
        logger.info("Stop Listen Service Success!!!");
    }

    @Override
    public void startup() throws Exception {
        // Read on every startup, with a default of 60. A non-numeric value throws
        // NumberFormatException.
        this.connectIdleSeconds = Integer.parseInt(System.getProperty("connectIdleSeconds", "60"));
        NioEventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("AgentFrontend-BOSS"));
        // One accept thread. A worker count of 0 means Netty's default count.
        NioEventLoopGroup workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("AgentFrontend-WORKER"));
        serverBootstrap = new ServerBootstrap();
        // All ports share this bootstrap. With AUTO_READ off, a child channel receives data only
        // after something calls read().
        serverBootstrap.group(bossGroup , workerGroup)// server关联eventLoopGroup
                .channel(NioServerSocketChannel.class) // 客户端连接事件声明
                .childHandler(new ChannelInitializer<SocketChannel>() { // 连接初始
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // The accepted socket's local port tells which listener the connection
                        // came through.
                        int port = ch.localAddress().getPort();
                        logger.debug("initChannel : {}", ch.toString());
                        onChannelInit(port, ch);
                    }
                })
                .option(ChannelOption.TCP_NODELAY, true) //不设置TcpDelay
                .option(io.netty.channel.ChannelOption.SO_BACKLOG, 4096) // 允许4096个等待连接
                .childOption(ChannelOption.AUTO_READ, false); //链接不自动读取数据
    }

    /**
     * 注销监听服务
     */
    public void unregisterListen(AgentService agentService) throws Exception {
        Integer agentPort = agentService.getAgentPort();

        if (this.portContextMap.containsKey(agentPort)) {

            PortContext portContext = this.portContextMap.get(agentPort);
            portContext.removeAgentService(agentService);

            // Once the last service is gone, the context is dropped and the listener is closed,
            // waiting for the close to finish.
            if (!portContext.hasAgentService()) {
                this.portContextMap.remove(agentPort);
                NioServerSocketChannel serverSocketChannel = serverSocketChannelMap.remove(agentPort);
                if (serverSocketChannel != null)
                    serverSocketChannel.close().sync();
            }

        } else {
            logger.warn("找不到要unregister的port,agentService:{},port:{}",agentService.getAgentConfig().getId(),agentPort);
        }
    }
}
