/*
 * Starts a frontend and a backend swap manager and checks that both starts succeed within 120
 * seconds. A listener on the backend start future waits for the frontend future and sets the
 * shared flag only if both succeeded. It releases a one-count latch on every outcome, so a failure
 * ends the wait early instead of after the full timeout.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapManager;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Test;

public class FtpSimplexStartTest {

    @Test
    public void test1() throws Exception {
        SwapManager frontend = FtpSimplexFrontend.getFrontendSwapManager();
        SwapManager backend = FtpSimplexBackend.getBackendSwapManager();
        try {
            final Future<SwapManager> startFuture1 = frontend.startSwap();
            System.out.println("启动前置数据交换");
            Future<SwapManager> startFuture2 = backend.startSwap();
            System.out.println("启动后置数据交换");

            final CountDownLatch flag = new CountDownLatch(1);
            final AtomicBoolean result = new AtomicBoolean(false);

            startFuture2.addListener(new GenericFutureListener<Future<? super SwapManager>>() {
                @Override
                public void operationComplete(Future<? super SwapManager> future) throws Exception {
                    if (future.isSuccess()) {
                        System.out.println("后置数据交换启动成功");
                        // The frontend start may still be running when the backend completes, so
                        // its outcome is waited for here.
                        startFuture1.await();
                        if (startFuture1.isSuccess()) {
                            System.out.println("前置数据交换启动成功");
                            result.set(true);
                        } else {
                            System.out.println("frontend start failure : " + startFuture1.cause());
                        }
                        flag.countDown();
                    } else {
                        System.out.println("backend start failure : " + future.cause());
                        flag.countDown();
                    }
                }
            });

            boolean await = flag.await(120, TimeUnit.SECONDS);
            // False here means the listener did not finish within 120 seconds. A finished listener
            // with a failed start shows up in the next check instead.
            Assert.assertEquals(true, await);
            Assert.assertEquals(true, result.get());

            System.out.println("ftp单工数据交换测试通过");
        } finally {
            // Stopped on every outcome, so their servers, threads and ports do not outlive the test.
            frontend.stopSwap();
            backend.stopSwap();
        }
    }
}
