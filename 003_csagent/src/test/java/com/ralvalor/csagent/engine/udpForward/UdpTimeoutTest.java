package com.ralvalor.csagent.engine.udpForward;

import com.google.common.base.Charsets;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * udp三元组超时测试
 */
public class UdpTimeoutTest
{
    public static final String HELLO_WORLD = "hello world";
    /**
     * Only ever set to true and never reset, so one matching datagram is enough for the assertion.
     */
    private boolean success = false;
    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception
    {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception
    {
        NioEventLoopGroup worker = new NioEventLoopGroup();
        // One count for the single datagram the client sends.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // 40000 ms idle limit. The samples at about 0 s and 30 s fall under it; the one at about
        // 90 s falls past it.
        agentTools.getClientEngine().getEngineParams().setUdpSessionIdleMillis(40 * 1000);
        agentTools.getClientEngine()
                .addAgent(new AgentMeta("1", 5, false, 45678, "127.0.0.1", 12345, false));

        // Started first. Its synchronous bind means 12345 is listening before the client sends.
        startTestServer(worker, countDownLatch);
        startTestClient(worker, countDownLatch);

        try
        {
            // A timeout is not detected here. The test proceeds and fails on the assertions.
            countDownLatch.await(1, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // There is one client source address, so one session is expected.
        int first = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("current connection count " + first);
        TimeUnit.SECONDS.sleep(30);

        int second = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("after 30s connection count " + second);

        // Total idle time reaches about 90 s, beyond the 40 s limit, so the session should have
        // been dropped.
        TimeUnit.SECONDS.sleep(60);

        int last = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("after 60s connection count " + last);

        // Released before the assertions, so the event loop and agent "1" are cleaned up even if
        // an assertion fails.
        worker.shutdownGracefully();
        agentTools.getClientEngine().removeAgent("1");

        Assert.assertTrue(success);
        MatcherAssert.assertThat(first, Matchers.is(1));
        MatcherAssert.assertThat(second, Matchers.is(1));
        MatcherAssert.assertThat(last, Matchers.is(0));
    }


    /**
     * Binds an ephemeral port and, once the channel is active, sends one "message" datagram to the
     * agent's port 45678 rather than to the server directly.
     */
    private Channel startTestClient(NioEventLoopGroup group,
                                    final CountDownLatch countDownLatch) throws InterruptedException
    {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new ChannelInboundHandlerAdapter()
                {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception
                    {
                        System.out.println("client active ......");
                        InetSocketAddress csAddress = new InetSocketAddress("127.0.0.1", 45678);
                        ctx.writeAndFlush(new DatagramPacket(
                                Unpooled.wrappedBuffer("message".getBytes()), csAddress));
                    }
                })
                .bind(0).syncUninterruptibly().channel();
    }

    /**
     * Listens on 12345. For each datagram it decodes the content as UTF-8, marks success on an
     * exact "message" match, and counts the latch down whatever the content.
     */
    private Channel startTestServer(NioEventLoopGroup group, final CountDownLatch countDownLatch)
            throws InterruptedException
    {
        return new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>()
                {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception
                    {
                        System.out.println("server active .....");
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg)
                            throws Exception
                    {
                        String message = msg.content().toString(Charsets.UTF_8);
                        System.out.println("server receive data ......" + message);
                        if ("message".equals(message))
                        {
                            success = true;
                        }
                        countDownLatch.countDown();
                    }
                })
                .bind(12345).syncUninterruptibly().channel();
    }
}
