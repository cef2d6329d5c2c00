/*
 * Runs a Netty line-based server and client on local port 1999 and counts the server's read cycles
 * before the client's "ok" makes the server close the connection. startServer binds the port and
 * must finish before startClient connects to it. The client sends three numbered lines five
 * seconds apart and then "ok". The server answers each line, closes the channel on "ok", and
 * counts read-complete events only while the channel is open, so the test expects 3. The client's
 * channelInactive releases the latch the test thread waits on.
 */
package com.ralvalor.csagent;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class ChannelBreakTest2
{
    @Test
    public void testBreak() throws Exception
    {
        // The single-thread boss group only accepts connections; the work group runs both the
        // accepted server channel and the client channel.
        NioEventLoopGroup boss = new NioEventLoopGroup(1);
        NioEventLoopGroup work = new NioEventLoopGroup();

        try {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final AtomicInteger number = new AtomicInteger(0);
            startServer(boss, work, number);
            startClient(boss, work, countDownLatch);

            // The messages go out at about 5, 10, 15 and 20 seconds after connecting, so the close
            // normally happens well inside this 30-second wait.
            countDownLatch.await(30, TimeUnit.SECONDS);
            Assert.assertEquals(3, number.get());
        } finally {
            // Shutting both groups down in finally frees port 1999 and the event-loop threads even
            // when the assertion fails.
            boss.shutdownGracefully().sync();
            work.shutdownGracefully().sync();
        }
    }

    private void startClient(NioEventLoopGroup boss, NioEventLoopGroup work, final CountDownLatch countDownLatch)
    {
        final Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(work).channel(NioSocketChannel.class).handler(new ChannelInitializer<NioSocketChannel>()
        {
            @Override
            protected void initChannel(NioSocketChannel ch) throws Exception
            {
                // Splits the stream at line endings, with frames up to 65535 bytes, and strips the
                // ending, so each message written with a trailing newline arrives as exactly one
                // String.
                ch.pipeline().addLast(new LineBasedFrameDecoder(65535));
                ch.pipeline().addLast(new StringDecoder());
                ch.pipeline().addLast(new StringEncoder());
                ch.pipeline().addLast(new ClientHandler(countDownLatch));
            }
        });
        bootstrap.connect("127.0.0.1",1999).syncUninterruptibly();
    }

    private void startServer(NioEventLoopGroup boss, NioEventLoopGroup work, final AtomicInteger number)
    {

        final ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(boss, work).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<NioSocketChannel>()
        {
            @Override
            protected void initChannel(NioSocketChannel ch) throws Exception
            {
                ch.pipeline().addLast(new LineBasedFrameDecoder(65535));
                ch.pipeline().addLast(new StringDecoder());
                ch.pipeline().addLast(new StringEncoder());
                ch.pipeline().addLast(new ServerHandler(number));
            }
        });
        bootstrap.bind(1999).syncUninterruptibly();
    }

    private class ServerHandler extends SimpleChannelInboundHandler<String>
    {

        private final AtomicInteger number;

        public ServerHandler(AtomicInteger number)
        {
            this.number = number;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception
        {
            System.out.println("server : receive : " + msg);
            // The comparison works without a newline because the frame decoder has already removed
            // it.
            if ( msg.equals("ok"))
            {
                // Closing from inside the event loop makes the channel inactive at once, so the
                // channelReadComplete that follows this read does not count it.
                ctx.close();
                return;
            }

            ctx.writeAndFlush("server:" + msg + "\n");
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) throws Exception
        {
            // Counting only while active turns the three "mimi" reads into 3 and leaves out the
            // final "ok" read.
            if ( ctx.channel().isActive())
            {
                number.incrementAndGet();
                System.out.println("server ##");
            }
        }
    }

    private class ClientHandler extends SimpleChannelInboundHandler<String>
    {

        private final CountDownLatch countDownLatch;
        private ScheduledFuture<?> scheduledFuture;

        public ClientHandler(CountDownLatch countDownLatch)
        {
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void channelActive(final ChannelHandlerContext ctx) throws Exception
        {
            // Scheduling on the channel's own executor keeps every run on the event-loop thread,
            // so flag needs no synchronization. The first run comes 5 seconds after connecting,
            // and the field is assigned well before it.
            scheduledFuture = ctx.executor().scheduleWithFixedDelay(new Runnable()
            {

                private int flag = 0;

                @Override
                public void run()
                {
                    // Runs 0 to 2 send "mimi 0" to "mimi 2" and increment flag. The fourth run
                    // finds flag at 3, sends "ok" and cancels the task so nothing more is sent.
                    if (flag == 3)
                    {
                        ctx.writeAndFlush("ok\n");
                        scheduledFuture.cancel(true);
                    } else {
                        ctx.writeAndFlush("mimi " + flag + "\n");
                        flag++;
                    }
                }
            },5,5,TimeUnit.SECONDS);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception
        {
            System.out.println("client : receive : " + msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception
        {
            // Fires once the server's close reaches the client, which ends the test's wait.
            countDownLatch.countDown();
        }
    }
}
