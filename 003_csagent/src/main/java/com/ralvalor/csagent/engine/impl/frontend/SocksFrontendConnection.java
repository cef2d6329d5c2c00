package com.ralvalor.csagent.engine.impl.frontend;

import com.ralvalor.csagent.engine.Agent;
import com.ralvalor.csagent.engine.AgentConnection;
import com.ralvalor.csagent.engine.IConnPacketListener;
import com.ralvalor.csagent.engine.RouteSender;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.engine.consts.AgentType;
import com.ralvalor.csagent.engine.packet.ConnectBegin;
import com.ralvalor.csagent.engine.packet.DataPacket;
import com.ralvalor.csagent.engine.packet.FeedbackPacket;
import com.ralvalor.csagent.engine.plugins.IConnectionPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.socks.SocksAuthScheme;
import io.netty.handler.codec.socks.SocksCmdRequest;
import io.netty.handler.codec.socks.SocksCmdRequestDecoder;
import io.netty.handler.codec.socks.SocksCmdResponse;
import io.netty.handler.codec.socks.SocksCmdStatus;
import io.netty.handler.codec.socks.SocksCmdType;
import io.netty.handler.codec.socks.SocksInitRequestDecoder;
import io.netty.handler.codec.socks.SocksInitResponse;
import io.netty.handler.codec.socks.SocksMessageEncoder;
import io.netty.handler.codec.socks.SocksRequest;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocksFrontendConnection extends AgentConnection{


    /**
     * One encoder instance serves every channel, which Netty allows because SocksMessageEncoder is
     * sharable.
     */
    private static final SocksMessageEncoder socksMessageEncoder = new SocksMessageEncoder();


    public final Logger logger= LoggerFactory.getLogger(getClass());


    private final Agent agent;

    private SocksCmdRequest connectionCmdRequest;

    public SocksFrontendConnection(String id, Channel channel, RouteSender routeSender, Agent agent) {
        super(id, channel, routeSender);
        this.agent=agent;
        init(channel);
    }

    @Override
    public void closeSync() {
        channel().close().syncUninterruptibly();
    }



    /**
     * The first plugin that returns true stops the loop. An exception skips the remaining plugins
     * and counts as not intercepted, so the connection still goes ahead.
     */
    private boolean activeIntercept(ChannelHandlerContext ctx)  {
        try {
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                if (plugin.activeIntercept(SocksFrontendConnection.this, agent.getAgentMeta(), null)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
            return false;
        }
        return false;
    }

    private void addDataFlowHandler( Channel channel) {
        // Inserted before "lifecyle" so raw bytes reach this handler, and the close notice still
        // runs last.
        channel.pipeline().addBefore("lifecyle", "dataFlowHandler", new SimpleChannelInboundHandler<byte[]>() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                channel().read();
                super.channelActive(ctx);
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws Exception {
                // Each chunk read from the client is tagged with this connection's id so the route
                // can match it to the partner.
                DataPacket dataPacket=new DataPacket(id());
                dataPacket.setData(msg);
                routeSender.sendToRoute(dataPacket);
            }

        });
    }

    @Override
    public void applyNewConfig() {
        try {
            // An exception from one plugin stops the loop, so the remaining plugins keep their old
            // config.
            for (IConnectionPlugin plugin : getConnectionPlugins()) {
                plugin.applyNewConfig(this,agent.getAgentMeta());
            }
        } catch (Exception e) {
            logger.error("Connection Plugin Execute Error!", e);
        }
    }

    public void doWork(SocksCmdRequest cmdRequest) {
        ConnectBegin connectBegin=new ConnectBegin(id(),AgentType.Socks);
        connectBegin.setHost(cmdRequest.host());
        connectBegin.setPort(cmdRequest.port());
        routeSender.sendToRoute(connectBegin);
    }


    /**
     * Pipeline order is initDecoder, socksEncoder, logicHandler, lifecyle. Later handlers are
     * placed relative to these names, so renaming any of them breaks the inserts.
     */
    private void init(Channel channel){
        channel.pipeline().addLast("initDecoder",new SocksInitRequestDecoder());
        channel.pipeline().addLast("socksEncoder",socksMessageEncoder);
        channel.pipeline().addLast("logicHandler",new SimpleChannelInboundHandler<SocksRequest>(){


            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                super.channelActive(ctx);
                // Reads are requested one step at a time; each handshake stage asks for the next
                // read itself.
                ctx.read();
            }

            @Override
            public void channelRead0(ChannelHandlerContext ctx, SocksRequest socksRequest) throws Exception {
                switch (socksRequest.requestType()) {
                    case INIT: {
                        // The command decoder goes before the encoder so the next inbound message
                        // is parsed as a SOCKS command.
                        ctx.pipeline().addBefore("socksEncoder", "cmdDecoder",
                                new SocksCmdRequestDecoder());
                        ctx.write(new SocksInitResponse(SocksAuthScheme.NO_AUTH));
                        ctx.read();
                        break;
                    }
                    case CMD: {
                        SocksCmdRequest req = (SocksCmdRequest) socksRequest;
                        if (req.cmdType() == SocksCmdType.CONNECT) {
                            // Stored before the route is contacted, because the partner callbacks
                            // read its address type to build the reply.
                            connectionCmdRequest=req;
                            doWork(req);
                            // The SOCKS handler is removed so that later bytes are not treated as
                            // handshake messages.
                            ctx.pipeline().remove("logicHandler");
                            ctx.read();
                        } else {
                            ctx.close();
                        }
                        break;
                    }
                    case UNKNOWN: {
                        ctx.close();
                        break;
                    }
                }
            }

            @Override
            public void channelReadComplete(ChannelHandlerContext ctx) {
                ctx.flush();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                logger.warn("连接未知异常",cause);
                ctx.close();
            }
        });


        channel.pipeline().addLast("lifecyle", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // An intercepted connection stops here.
                if(!activeIntercept(ctx)){
                    super.channelActive(ctx);
                }
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                // Once the partner has reported a close or failure, no close notice is sent back.
                if(isPartnerClosed()){
                    logger.debug("对端已关闭，无需通知");
                }else{
                    logger.debug("notify: connection close");
                    routeSender.sendToRoute(new FeedbackPacket(id(),
                            FeedbackPacket.CONNECT_CLOSE));
                }
                logger.debug("INACTIVE "+ctx.channel().toString());
            }
        });
    }

    @Override
    public InetSocketAddress remoteAddress() {
        return (InetSocketAddress) channel().remoteAddress();
    }

    @Override
    protected IConnPacketListener newConnPacketListener() {
        return new IConnPacketListener() {
            @Override
            public void onPartnerConnectClose(AgentConnection connection, FeedbackPacket packet) {
                // onReceiveFromRoute has already marked the partner closed, so channelInactive does
                // not echo a close notice to the partner.
                channel().close();
            }

            @Override
            public void onPartnerConnectFailure(AgentConnection connection, FeedbackPacket packet) {
                // The FAILURE reply is written before the close, and the channel is closed only
                // after the flush.
                channel().writeAndFlush(new SocksCmdResponse(SocksCmdStatus.FAILURE,connectionCmdRequest.addressType()));
                Utils.closeOnFlush(channel());
            }

            @Override
            public void onPartnerConnectSuccess(AgentConnection connection, FeedbackPacket packet) {
                // switch the pipeline to raw byte forwarding before the SUCCESS reply is written, so
                // data the client sends right after the reply cannot arrive first. The byte handlers
                // sit after the SOCKS encoder, so the reply still passes through it.
                channel().pipeline().addBefore("lifecyle","byteArrayDecoder",new ByteArrayDecoder());
                channel().pipeline().addBefore("lifecyle","byteArrayEncoder",new ByteArrayEncoder());
                addDataFlowHandler(channel());
                channel().writeAndFlush(new SocksCmdResponse(SocksCmdStatus.SUCCESS,connectionCmdRequest.addressType()));
            }

            @Override
            public void onPartnerWriteFailure(AgentConnection connection, FeedbackPacket packet) {
                channel().close();
            }

            @Override
            public void onPartnerWriteSuccess(AgentConnection connection, FeedbackPacket packet) {
                logger.debug("read data from channel");
                // The next client read waits for the partner's write confirmation, so each read is
                // paced by the far side.
                channel().read();
            }

            @Override
            public void receivePartnerData(AgentConnection connection, DataPacket dataPacket) {
                // The next read is requested only after a successful local write, which keeps the
                // partner from outrunning this client. A failed write sends a failure notice and
                // does not resume reading.
                channel().writeAndFlush(dataPacket.getData()).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            logger.debug("notify: write data success");
                            routeSender.sendToRoute(new FeedbackPacket(id(),
                                    FeedbackPacket.WRITE_SUCCESS));
                            logger.debug("read data from channel again");
                            channel().read();
                        } else {
                            logger.debug("notify: write data failure");
                            routeSender.sendToRoute(new FeedbackPacket(id(),
                                    FeedbackPacket.WRITE_FAILURE));
                        }
                    }
                });
            }
        };
    }
}
