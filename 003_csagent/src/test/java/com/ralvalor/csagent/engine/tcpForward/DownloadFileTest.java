package com.ralvalor.csagent.engine.tcpForward;

import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;
import com.ralvalor.csagent.engine.utils.GenerateTestFile;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 文件下载测试
 */
public class DownloadFileTest {

    /**
     * Set in generateTestFile before any connection exists.
     */
    private String originalMd5;
    /**
     * Written by the client handler on a worker event-loop thread, just before the latch is
     * counted down.
     */
    private String downloadMd5;

    /**
     * Read by the server handler when a connection becomes active, so it must be generated before
     * the client connects.
     */
    File testFile;

    private long testFileLength;
    private long downloadFileLength;


    private static CSAgentTools agentTools;

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception{
        //生成测试文件
        generateTestFile();

        // One thread accepts connections; the worker group serves both the accepted server
        // channels and the client channel.
        NioEventLoopGroup boss = new NioEventLoopGroup(1);
        NioEventLoopGroup worker = new NioEventLoopGroup();


        //计数器,用于知晓何时完成单元测试
        CountDownLatch countDownLatch = new CountDownLatch(1);

        //添加代理
        agentTools.getClientEngine().addAgent(new AgentMeta("1",1,false,45678,"127.0.0.1",12345,false));

        //开始启动测试服务器
        startTestServer(boss,worker);


        //开始客户端下载
        startTestClient(worker,countDownLatch);

        //等待客户端与服务端完成
        countDownLatch.await();

        //测试完成,停止测试服务器
        boss.shutdownGracefully();
        // shutdownGracefully returns a future that is not awaited here, so the threads may still
        // be stopping when the assertions run.
        worker.shutdownGracefully();

        // The original is deleted only at JVM exit.
        testFile.deleteOnExit();

        //移除代理
        agentTools.getClientEngine().removeAgent("1");

        // Equal MD5 and equal length together show that no byte was lost, added or reordered by
        // the forwarder.
        Assert.assertEquals(originalMd5,downloadMd5);
        Assert.assertEquals(testFileLength,downloadFileLength);
    }

    /*******************下面是辅助方法*****************************/
    /**
     * 启动测试客户端
     * @param worker
     * @param countDownLatch
     */
    private void startTestClient(NioEventLoopGroup worker, final CountDownLatch countDownLatch) throws InterruptedException {
        // The client connects once, so the handler fields hold state for a single download.
        Bootstrap bootstrap = new Bootstrap().group(worker)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInboundHandlerAdapter() {

                    File downloadFile;
                    FileOutputStream fileOutputStream;

                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("download active .....");
                        // Created on activation, so the stream exists before the first
                        // channelRead.
                        downloadFile = File.createTempFile("download",".bin");
                        fileOutputStream = new FileOutputStream(downloadFile);
                    }

                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        ByteBuf buf = (ByteBuf)msg;
                        // The forwarder may split or merge chunks; copying whatever is readable
                        // and appending it makes the result independent of chunk boundaries.
                        if(buf.readableBytes() > 0)
                        {
                            byte[] bs = new byte[buf.readableBytes()];
                            buf.readBytes(bs);
                            fileOutputStream.write(bs);

                            // The handler consumes the message and does not pass it on, so it
                            // releases the buffer itself.
                            buf.release();
                        }
                    }



                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("client receive over...");

                        // Closing before taking the length and MD5 makes sure every written byte
                        // is on disk.
                        fileOutputStream.close();

                        System.out.println("download file : " +  downloadFile.getAbsolutePath());

                        downloadFileLength = downloadFile.length();

                        downloadMd5 = GenerateTestFile.md5(downloadFile);
                        System.out.println("download file md5 : " + downloadMd5);

                        downloadFile.deleteOnExit();

                        // The only place the latch opens, so a connection that never closes leaves
                        // test1 waiting.
                        countDownLatch.countDown();
                    }
                });


        // sync waits only until the connection is established; the download itself finishes
        // asynchronously.
        bootstrap.connect("127.0.0.1",45678).sync();

    }


    /**
     * 启动测试服务端
     * @param boss
     * @param worker
     */
    private void startTestServer(NioEventLoopGroup boss, NioEventLoopGroup worker) throws InterruptedException {
        ServerBootstrap serverBootstrap = new ServerBootstrap().group(boss,worker)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInboundHandlerAdapter() {
                    // Reused for every chunk; wrappedBuffer does not copy it, so the next read may
                    // overwrite it only after the previous write completes, which the listener in
                    // sendFileData ensures.
                    byte[] buffer = new byte[1024];
                    FileInputStream inputStream;

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        // Closes the file stream when the connection ends, whether or not the
                        // whole file was sent.
                        inputStream.close();
                        System.out.println("server inactive....");
                    }

                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        System.out.println("server active ....");
                        // Opens the file per connection, so each transfer starts at its first
                        // byte.
                        inputStream = new FileInputStream(testFile);
                        sendFileData(ctx);
                    }

                    // Sends one chunk and schedules the next from the write's completion listener;
                    // for example, a 2500-byte file goes as 1024, 1024 and 452 bytes, after which
                    // read returns -1 and the connection is closed.
                    final void sendFileData(final ChannelHandlerContext ctx) throws IOException {
                        int len = inputStream.read(buffer);
                        if(len != -1){
                            //写完一块后再发送下一块
                            ctx.writeAndFlush(Unpooled.wrappedBuffer(buffer, 0, len)).addListener(new ChannelFutureListener() {
                                @Override
                                public void operationComplete(ChannelFuture future) throws Exception {
                                    // On a failed write the chain stops without closing the
                                    // channel, so the client's download never ends.
                                    if (future.isSuccess()) {
                                        sendFileData(ctx);
                                    }
                                }
                            });
                        }else{


                            // The empty write flushes after the last chunk, and its CLOSE listener
                            // shuts the connection so the client's channelInactive can fire.
                            System.out.println("server send file over....");

                            //完毕,关闭连接
                            ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                        }
                    }
                });

        // Waits until the port is bound, so the forwarder's connection to 12345 has a listener.
        serverBootstrap.bind(12345).sync();
    }

    /**
     * Records the MD5 and length of the source file for the final comparison.
     */
    private void generateTestFile() throws IOException {
        testFile = GenerateTestFile.generateBin();

        originalMd5 = GenerateTestFile.md5(testFile);

        testFileLength = testFile.length();

        System.out.println("生成测试文件:"+testFile.getAbsolutePath());
        System.out.println("original md5 : " +originalMd5);
    }



}
