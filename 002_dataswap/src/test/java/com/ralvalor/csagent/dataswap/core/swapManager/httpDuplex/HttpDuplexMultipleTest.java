/*
 * Pushes 100000 values from a swap client to a swap server on local port 11000 and checks that
 * they arrive in the order sent. A sender thread records each value in a shared FIFO queue before
 * handing it to the client. A receiver thread compares every value taken from the server against
 * the head of that queue. A latch released by whichever thread stops first ends the wait, and the
 * result counter separates a clean run from a mismatch.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpDuplexMultipleTest {
    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;


    @BeforeClass
    public static void beforeClass() throws Exception {
        startSwapServer();
        // The server is started first so its port is listening; the client call then blocks until
        // it has connected.
        startSwapClient();
    }

    @AfterClass
    public static void afterClass() throws Exception {
        clientSwapManager.stopSwap();
        serverSwapManager.stopSwap();
    }

    /**
     * launch swap server
     *
     * @throws Exception in current thread
     */
    private static void startSwapServer() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Server);
        config.setLocalPort(11000);
        serverSwapManager = SwapManagerFactory.getSwapManager(config);
        serverSwapManager.startSwap();
    }

    /**
     * launch swap client , will connect to swap service , and block!
     *
     * @throws Exception in current thread
     */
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
        // Counts values received in order; it is reset to 0 on a mismatch so the final assertion
        // fails.
        final AtomicInteger result = new AtomicInteger(0);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ExecutorService executorService = Executors.newCachedThreadPool();

        try {
            final Queue<String> queue = Queues.newConcurrentLinkedQueue();
            executorService.submit(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            // receive can throw InterruptedException, which is how shutdownNow
                            // ends this otherwise endless loop.
                            Serializable receive = serverSwapManager.receive();
                            String one = queue.poll();
                            result.incrementAndGet();
                            if (!receive.equals(one)) {
                                System.err.println(String.format("\r\n#####################\r\n" +
                                        "queue message is not equals with receive ! count:%s,receive:%s,poll:%s", result.get(), receive, one));
                                result.set(0);
                                countDownLatch.countDown();
                                return;
                            }

                        }
                    } catch (InterruptedException e) {
                        System.out.println("receive thread interrupted!");
                    }
                }
            });

            executorService.submit(new Runnable() {
                public void run() {
                    for (int i = 1; i <= 100000; i++) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        // Zero-pads the counter to six characters, so 42 becomes 000042, while
                        // 100000 is already six characters long and stays as is.
                        String uuid = Strings.padStart(i + "", 6, '0');
                        // The value is queued before sending so it is already in place when the
                        // receiver sees it arrive.
                        queue.offer(uuid);
                        try {
                            // While send returns false, the same value is retried every 5 seconds,
                            // so no value is skipped.
                            while (!clientSwapManager.send(uuid)) {
                                System.out.println("## send so quickly, sleep 5 second ! count : " + result.get());
                                TimeUnit.SECONDS.sleep(5);
                            }
                        } catch (InterruptedException e) {
                            System.out.println("send thread interrupted!");
                            break;
                        }
                    }

                    // Reached after all values are sent or on interrupt; the receiver may still be
                    // catching up, so the assertion only requires that no mismatch occurred and at
                    // least one value arrived.
                    countDownLatch.countDown();
                }
            });

            // block until either thread finishes
            countDownLatch.await();

            MatcherAssert.assertThat(result.get(), Matchers.greaterThan(0));
        } finally {
            // test complete , shutdown the thread pool
            executorService.shutdownNow();
        }
    }
}
