package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapManager;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class FtpSimplexDisconnectTest {

    @Test
    public void test1() throws Exception {


        SwapManager one = FtpSimplexFrontend.getFrontendSwapManager();
        SwapManager two = FtpSimplexBackend.getBackendSwapManager();

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        try {

            Future<SwapManager> oneFuture = one.startSwap();
            Future<SwapManager> twoFuture = two.startSwap();

            // await returns true once the future completes, whether it succeeded or failed; false
            // means it did not complete within 1 minute.
            Assert.assertTrue(oneFuture.await(1, TimeUnit.MINUTES));
            System.out.println("第1个 SwapManager 通道建立!");

            Assert.assertTrue(twoFuture.await(1, TimeUnit.MINUTES));
            System.out.println("第2个 SwapManager 通道建立!");

            // Added only after both channels are up, so only disconnects after that point count.
            one.addDisconnectedListener(new FutureListener() {
                @Override
                public void operationComplete(Future future) throws Exception {
                    System.out.println("监听到 第1个 SwapManger 通道断开");
                    countDownLatch.countDown();
                }
            });

            System.out.println("手动停止 第2个 SwapManager");
            two.stopSwap();

            System.out.println("等待2分钟");
            // The return value of await is ignored; the getCount check below fails the test if no
            // disconnect was seen within 2 minutes.
            countDownLatch.await(2, TimeUnit.MINUTES);
            Assert.assertEquals(0L, countDownLatch.getCount());

            System.out.println("可以成功监听到SwapManager通道断开");

        } finally {
            // Runs even when an assertion fails, so neither manager is left running.
            one.stopSwap();
            two.stopSwap();
        }

    }

}
