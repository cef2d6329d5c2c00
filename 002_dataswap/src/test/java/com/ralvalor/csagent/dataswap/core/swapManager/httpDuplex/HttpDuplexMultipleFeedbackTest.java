/*
 * Round-trip ordering test. A server-side thread echoes each item it receives, a sender pushes up
 * to 100000 zero-padded numbers through the client, and a client-side reader checks each echo
 * against the next expected value. Expected values wait in a shared concurrent queue in send
 * order, so loss, duplication or reordering across batched requests shows up as a mismatch. The
 * latch is released when the sender finishes or a mismatch is found. result counts echoes read and
 * is reset to 0 on a mismatch.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex;

import com.google.common.base.Strings;
import com.google.common.collect.Queues;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 测试，不按照顺序请求收发，在多个连续请求的情况下，（一个请求内包含多个数据），check收发是否正确
 *
 */
public class HttpDuplexMultipleFeedbackTest {
    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // The server start is not awaited, while the client startup is synced so the test begins
        // only after the connection exists.
        startSwapServer();
        startSwapClient();
    }

    @AfterClass
    public static void afterClass() throws Exception {
        clientSwapManager.stopSwap();
        serverSwapManager.stopSwap();
    }

    private static void startSwapServer() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Server);
        config.setLocalPort(11000);
        serverSwapManager = SwapManagerFactory.getSwapManager(config);
        serverSwapManager.startSwap();
    }

    private static void startSwapClient() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Client);
        config.setDestPort(11000);
        config.setDestHost("127.0.0.1");
        clientSwapManager = SwapManagerFactory.getSwapManager(config);
        clientSwapManager.startSwap().sync();
    }


    @Test
    public void testSendAndReceive() throws Exception {
        final AtomicInteger result = new AtomicInteger(0);
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        final ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            final Future<?> echoFuture = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs until interrupted by cancel or shutdownNow; receive blocks, and its
                    // InterruptedException ends the loop.
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            final Serializable receive = serverSwapManager.receive();
                            serverSwapManager.send(receive);
                        }
                    } catch (InterruptedException e) {
                        System.out.println("server receive thread interrupted!");
                    }
                }
            });

            final Queue<String> queue = Queues.newConcurrentLinkedQueue();
            final Future<?> sendFuture = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Also stops early when interrupted, for example by the reader's cancel after
                    // a mismatch.
                    for (int i = 1; i <= 100000 && !Thread.currentThread().isInterrupted(); i++) {
                        // Pads to six digits: 42 becomes 000042, and 100000 stays as it is.
                        String uuid = Strings.padStart(i + "", 6, '0');
                        // Queued before sending, so the expected value is already present when its
                        // echo can arrive.
                        queue.offer(uuid);
                        try {
                            // When send returns false the item was not accepted; the same value is
                            // retried after 5 seconds, so the expected order holds.
                            while (!clientSwapManager.send(uuid)) {
                                System.out.println("send so quickly, sleep 5 second! count:" + result.get());
                                TimeUnit.SECONDS.sleep(5);
                            }
                        } catch (InterruptedException e) {
                            System.out.println("client send thread interrupted!");
                            break;
                        }
                    }
                    // Reached after the last send or an interrupt and lets the main thread run its
                    // assertion; echoes still in flight need not have been checked by then.
                    countDownLatch.countDown();
                }
            });

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Serializable receive = clientSwapManager.receive();
                            // The queue head is the oldest value not yet echoed back; if poll
                            // returns null, equals fails and it counts as a mismatch.
                            String one = queue.poll();
                            result.incrementAndGet();
                            if (!receive.equals(one)) {
                                System.err.println(String.format("\r\nqueue message is not equals with receive ! count:%s,receive:%s,poll:%s", result.get(), receive, one));
                                // Zeroing the count before releasing the latch makes the main
                                // thread's assertion fail.
                                result.set(0);
                                countDownLatch.countDown();
                                sendFuture.cancel(true);
                                echoFuture.cancel(true);
                                break;
                            }
                        } catch (InterruptedException e) {
                            System.out.println("client receive thread interrupted!");
                            break;
                        }
                    }
                }
            });
            countDownLatch.await();
            MatcherAssert.assertThat(result.get(), Matchers.greaterThan(0));
        } finally {
            // Interrupts the echo and reader loops, which would otherwise stay blocked in receive.
            executorService.shutdownNow();
        }
    }
}
