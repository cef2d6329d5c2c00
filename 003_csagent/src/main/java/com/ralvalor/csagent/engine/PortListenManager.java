/*
 * Binds TCP and UDP listening ports for agents and maps each protocol and port to a PortContext
 * that holds the agents served there. startup() must run before registerListen(), because binding
 * uses the Netty bootstraps it creates. A new TCP connection, or the first datagram on a bound UDP
 * channel, reaches onChannelInit(), which finds the PortContext by local port and hands the
 * channel to AgentFrontend.channelInit(), or closes the channel if no context exists.
 * registerListen() and unregisterListen() keep the map and the bound ports in step: the first
 * agent on a port binds it, and removing the last one unbinds it.
 */
package com.ralvalor.csagent.engine;

import com.ralvalor.csagent.engine.bean.EngineParams;
import com.ralvalor.csagent.engine.consts.AgentType;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听端口的管理类
 *
 */
public class PortListenManager implements IWidget<Void> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final EngineParams engineParams;
    private final AgentFrontend agentFrontend;

    private ServerBootstrap tcpBootstrap;
    private Bootstrap udpBootstrap;
    /**
     * Keys are built from a protocol and a port number; the values hold the agents registered on
     * that port.
     */
    private ConcurrentMap<AgentPort, PortContext> portContextMap = new ConcurrentHashMap<>();

    public PortListenManager(EngineParams engineParams, AgentFrontend agentFrontend) {
        this.engineParams = engineParams;
        this.agentFrontend = agentFrontend;
    }

    //获取已监听的入口
    public Set<AgentPort> getListenPorts() {
        // Returns the live key view of the concurrent map, so later registrations and removals
        // show up in it.
        return portContextMap.keySet();
    }

    public PortContext getPortContext(AgentPort port) {
        return portContextMap.get(port);
    }

    //连接接收到
    public void onChannelInit(AgentPort port, Channel channel) {
        logger.debug("initChannel : {}", channel.toString());
        // When logging is enabled the handler is added ahead of anything channelInit adds later.
        if (PluginFactory.EnableLogging) {
            channel.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
        }

        // A channel can arrive for a port with no entry, for example just after unregisterListen()
        // removed it; such a channel is closed instead of being handed on.
        if (!portContextMap.containsKey(port)) {
            logger.warn("端口{}无服务？", port);
            channel.close();
            return;
        }
        PortContext portContext = portContextMap.get(port);
        agentFrontend.channelInit(channel, portContext);
    }

    /**
     * 注册端口监听
     *
     * @param agent
     */
    public void registerListen(Agent agent) throws Exception {
        // 类型5监听UDP，其余监听TCP
        AgentPort agentPort = new AgentPort(
                AgentType.UdpForward == agent.getAgentType().intValue() ? AgentPort.Protocol.UDP : AgentPort.Protocol.TCP,
                agent.getAgentPort()
        );

        // A second agent on the same protocol and port is accepted only when the existing context
        // is of type URLForward; for example, two TCP agents of another type on port 8080 make the
        // second call throw, and the first stays bound.
        if (portContextMap.containsKey(agentPort)) {
            PortContext portContext = portContextMap.get(agentPort);
            // 只有类型2允许端口共享
            if (AgentType.URLForward != portContext.getAgentType()) {
                throw new IllegalArgumentException("不支持端口共享!");
            }
            portContext.addAgentService(agent);
        } else {
            PortContext portContext = new PortContext(agentPort, agent.getAgentType());
            portContext.addAgentService(agent);
            // The entry is stored before the port is bound, so traffic that arrives at once finds
            // its service. If bind throws, the entry is dropped again.
            portContextMap.put(agentPort, portContext);
            try {
                portContext.bind(tcpBootstrap, udpBootstrap);
            } catch (Exception e) {
                portContextMap.remove(agentPort);
                throw e;
            }
        }
    }

    /**
     * 关闭所有端口
     */
    @Override
    public void shutdown() {
        // Ports are unbound before the event loop groups shut down, and each group shutdown waits
        // until it completes.
        for (PortContext one : portContextMap.values()) {
            one.unbind();
        }
        portContextMap.clear();
        if (tcpBootstrap != null) {
            tcpBootstrap.group().shutdownGracefully().awaitUninterruptibly();
            tcpBootstrap.childGroup().shutdownGracefully().awaitUninterruptibly();
            tcpBootstrap = null;
        }
        // The UDP bootstrap uses the same worker group as the TCP child group, so after the TCP
        // shutdown it is normally already shut down and this check skips a second wait.
        if (udpBootstrap != null && !udpBootstrap.group().isShutdown()) {
            udpBootstrap.group().shutdownGracefully().awaitUninterruptibly();
        }
        logger.info("Stop Listen Service Success!!!");
    }

    @Override
    public boolean isRunning() {
        return tcpBootstrap != null && udpBootstrap != null;
    }

    @Override
    public Void startup() throws Exception {
        // The boss group has one thread for accepting; a thread count of 0 lets Netty pick its
        // default size for the worker group.
        NioEventLoopGroup bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("AgentFrontend-BOSS"));
        NioEventLoopGroup workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("AgentFrontend-WORKER"));

        // AUTO_READ is false on accepted channels, so no data is read from a connection until code
        // elsewhere asks for it.
        tcpBootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // The child channel's local port is the listening port the client
                        // connected to, which selects the PortContext.
                        int port = ch.localAddress().getPort();

                        onChannelInit(new AgentPort(AgentPort.Protocol.TCP, port), ch);
                    }
                })
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_BACKLOG, 10000)
                .option(ChannelOption.SO_TIMEOUT, 5000)
                .childOption(ChannelOption.AUTO_READ, false);

        // UDP has no boss group; its channels run on the same worker threads as accepted TCP
        // connections.
        udpBootstrap = new Bootstrap().group(workerGroup)
                .channel(NioDatagramChannel.class)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) throws Exception {
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                // A datagram channel has no child per client, so the port lookup
                                // waits for the first read. The handler then removes itself, so
                                // onChannelInit runs only once per bound channel, and the current
                                // datagram is still passed on to the handlers added by then.
                                InetSocketAddress localAddress = (InetSocketAddress) ctx.channel().localAddress();
                                onChannelInit(new AgentPort(AgentPort.Protocol.UDP, localAddress.getPort()), ctx.channel());

                                ctx.pipeline().remove(this);
                                super.channelRead(ctx, msg);
                            }
                        });
                    }
                });
        return null;
    }

    /**
     * 取消注册，如果没有服务，将关闭端口
     *
     * @param agent
     */
    public void unregisterListen(Agent agent) {
        // The key is derived the same way as in registerListen(), so the agent's type and port
        // must be the same as when it was registered for its entry to be found.
        AgentPort agentPort = new AgentPort(
                AgentType.UdpForward == agent.getAgentType().intValue() ? AgentPort.Protocol.UDP : AgentPort.Protocol.TCP,
                agent.getAgentPort()
        );

        if (portContextMap.containsKey(agentPort)) {
            PortContext portContext = portContextMap.get(agentPort);
            portContext.removeAgentService(agent);
            // The port stays bound while any agent remains; for example, with two URLForward
            // agents on one port, removing one keeps it open and removing the second unbinds it.
            if (!portContext.hasAgentService()) {
                portContextMap.remove(agentPort);
                portContext.unbind();
            }
        } else {
            logger.warn("找不到要unregister的port,agentService:{},port:{}", agent.getAgentMeta().getId(), agentPort);
        }
    }
}
