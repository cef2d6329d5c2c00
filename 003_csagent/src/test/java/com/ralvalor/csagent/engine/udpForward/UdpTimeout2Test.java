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
 * udp 4元组超时测试
 */
public class UdpTimeout2Test
{

    public static final String HELLO_WORLD = "hello world";
    /**
     * Written on the server's event loop thread. Each datagram overwrites it, so it reflects only
     * the last packet that arrived.
     */
    private boolean success = false;
    /**
     * Static so that the class hooks can share it: one agent started in beforeClass serves the
     * test and is stopped in afterClass.
     */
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
        // Two counts, one for each datagram the server receives; each client sends exactly one.
        CountDownLatch countDownLatch = new CountDownLatch(2);
        // 40 * 1000 = 40000 ms. The sampling below is timed against this: 30 s stays under the
        // limit, and 30 + 60 = 90 s goes past it.
        agentTools.getClientEngine().getEngineParams().setUdpSessionIdleMillis(40 * 1000);
        agentTools.getClientEngine()
                .addAgent(new AgentMeta("1", 5, false, 45678, "127.0.0.1", 12345, false));

        // The server's bind is synchronous, so port 12345 is already listening before either
        // client sends.
        startTestServer(worker, countDownLatch);
        startTestClient1(worker, countDownLatch);
        // Each client binds port 0 and gets its own ephemeral port. Two distinct source addresses
        // are what let the engine hold two separate sessions.
        startTestClient2(worker, countDownLatch);

        try
        {
            // The return value is ignored. On a one minute timeout the test carries on and fails
            // on the assertions instead.
            countDownLatch.await(1, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        int first = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("current connection count " + first);
        // 30 s is below the 40 s idle limit, so both sessions should still be counted.
        TimeUnit.SECONDS.sleep(30);

        int second = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("after 30s connection count " + second);

        // Total idle time reaches about 90 s, past the 40 s limit, so both sessions should be gone
        // by the next count.
        TimeUnit.SECONDS.sleep(60);

        int last = agentTools.getClientEngine().connectionCountUnderAgent("1");
        System.out.println("after 60s connection count " + last);

        // Cleanup runs before the assertions, so the event loop and agent "1" are released even if
        // an assertion fails.
        worker.shutdownGracefully();
        agentTools.getClientEngine().removeAgent("1");

        Assert.assertTrue(success);
        MatcherAssert.assertThat(first, Matchers.is(2));
        MatcherAssert.assertThat(second, Matchers.is(2));
        MatcherAssert.assertThat(last, Matchers.is(0));
    }


    private Channel startTestClient1(NioEventLoopGroup group,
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
     * Separate bootstrap and channel from the first client, which gives the second source port.
     */
    private Channel startTestClient2(NioEventLoopGroup group,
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
     * Binds 12345, the agent's target port. For each datagram it decodes the content as UTF-8,
     * sets success by an exact match with "message", then counts the latch down.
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
                        else
                        {
                            success = false;
                        }
                        // Counted after success is written, so the flag is settled by the time the
                        // test thread's await returns.
                        countDownLatch.countDown();
                    }
                })
                .bind(12345).syncUninterruptibly().channel();
    }
}
