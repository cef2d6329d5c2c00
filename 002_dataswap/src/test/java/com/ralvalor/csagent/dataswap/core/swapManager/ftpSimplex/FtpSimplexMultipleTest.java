/*
 * One-way FTP simplex test: the frontend sends 100,000 numbered strings, and the backend must
 * receive them in the same order. The sender puts each string in a shared queue before handing it
 * to the client manager. The server receiver polls the queue for each arrival and compares the
 * two. A shared counter counts received messages. A one-count latch frees the test thread when
 * sending ends or a mismatch occurs, and the test then requires the counter to be above zero.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.google.common.base.Strings;
import com.google.common.collect.Queues;
import com.ralvalor.csagent.dataswap.core.SwapManager;

import io.netty.util.concurrent.Future;

import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FtpSimplexMultipleTest {

    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Starts both sides concurrently; sync then waits for each start to finish and rethrows
        // any failure.
        Future<SwapManager> one = startSwapServer();
        Future<SwapManager> two = startSwapClient();
        one.sync();
        two.sync();
    }

    @AfterClass
    public static void afterClass() throws Exception {
        clientSwapManager.stopSwap();
        serverSwapManager.stopSwap();
    }

    private static Future<SwapManager> startSwapServer() throws Exception {
        serverSwapManager = FtpSimplexBackend.getBackendSwapManager();
        return serverSwapManager.startSwap();
    }

    private static Future<SwapManager> startSwapClient() throws Exception {
        clientSwapManager = FtpSimplexFrontend.getFrontendSwapManager();
        return clientSwapManager.startSwap();
    }

    @Test
    public void testSendAndReceive() throws Exception {
        final AtomicInteger result = new AtomicInteger(0);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {

            final Queue<String> queue = Queues.newConcurrentLinkedQueue();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            Serializable receive = serverSwapManager.receive();
                            // Arrivals must come in send order, so each received value is compared
                            // with the oldest queued one.
                            String one = queue.poll();
                            result.incrementAndGet();
                            if (!receive.equals(one)) {
                                System.err.println(String.format("\r\n#####################\r\n" +
                                        "queue message is not equals with " +
                                        "receive ! " +
                                        "count:%s," +
                                        "receive:%s," +
                                        "poll:%s", result.get(), receive, one));
                                // Zeroing the counter makes the assertion fail. The sender keeps
                                // running until shutdownNow interrupts it.
                                result.set(0);
                                countDownLatch.countDown();
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        System.out.println("receive thread interrupted!");
                    }
                }
            });

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (int i = 1; i <= 100_000; i++) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }

                        String uuid = Strings.padStart(i + "", 6, '0');
                        // Queued before sending, so the receiver can never poll before the
                        // matching value is present.
                        queue.offer(uuid);
                        try {
                            // A refused send is retried with the same value every 5 seconds, so
                            // the order is kept. An interruption abandons the remaining sends.
                            while (!clientSwapManager.send(uuid)) {
                                System.out.println("## send so quickly, sleep 5 second ! count : " + result.get());
                                TimeUnit.SECONDS.sleep(5);
                            }
                        } catch (InterruptedException e) {
                            System.out.println("send thread interrupted!");
                            break;
                        }
                    }

                    // Also counts down after an interrupted run. Messages still in transit when
                    // this fires are neither counted nor checked.
                    countDownLatch.countDown();
                }
            });
            // Released by whichever task finishes first, so the other may still be running at this
            // point.
            countDownLatch.await();
            MatcherAssert.assertThat(result.get(), Matchers.greaterThan(0));
        } finally {
            // Interrupts whichever task is still running.
            executorService.shutdownNow();
        }
    }

}
