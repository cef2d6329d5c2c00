package com.ralvalor.csagent.dataswap;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class NettyExecuterTest {

    public static void main(String[] args) throws InterruptedException {

        // Zero threads makes Netty choose its default thread count for the group.
        final EventLoopGroup executors = new NioEventLoopGroup(0);

        Future<Void> future = executors.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                System.out.println("hello ############");

                // The inner job is scheduled on the group 5 seconds later and is not tied to the
                // returned future, so cancelling that future does not reach it.
                executors.schedule(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("hello @@@@@@@@@@@@");
                    }
                }, 5, TimeUnit.SECONDS);
                return null;
            }
        });

        System.out.println(future.getClass() + " cancellable : " + future.isCancellable());
        // If the future has already completed, Netty calls the listener right away.
        future.addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                if (future.isSuccess()) {
                    System.out.println("success");
                } else {
                    System.out.println("is done : " + future.isDone());
                    if (future.cause() != null) {
                        System.out.println("exception : " + future.cause());
                    } else {
                        System.out.println("cancel : " + future.isCancelled());
                    }
                }
            }
        });
        // After 2 seconds the task has finished, so the cancel below returns false.
        TimeUnit.SECONDS.sleep(2);
        System.out.println(future.getClass() + " cancellable : " + future.isCancellable());

        System.out.println("cancel result : " + future.cancel(true));

        // shutdownGracefully returns at once, so the flags printed next can still read not
        // terminated; the 10-second sleep gives the group time to finish.
        executors.shutdownGracefully();
        System.out.println("shutdown ....." + executors.isShutdown());
        System.out.println("shuttingDown ....." + executors.isShuttingDown());
        System.out.println("terminated ....." + executors.isTerminated());
        TimeUnit.SECONDS.sleep(10);


        System.out.println("over ......");

        System.out.println("shutdown ....." + executors.isShutdown());
        System.out.println("shuttingDown ....." + executors.isShuttingDown());
        System.out.println("terminated ....." + executors.isTerminated());
    }


}
