/*
 * Round-trip test of FTP simplex exchange: the backend echoes every message it receives, while the
 * frontend sends 100,000 numbered strings and checks that the echoes come back in the order sent.
 * The sender records each string in a shared queue before sending it, and the client receiver
 * compares each echo with the queue head. A shared counter holds how many echoes arrived. A
 * one-count latch frees the test thread when the sender ends or a mismatch is seen, and the test
 * then requires the counter to be above zero.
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

public class FtpSimplexMultipleFeedbackTest {

    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Both managers start at once; sync then waits for each start future and rethrows its
        // failure, so a failed start fails the class setup.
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

            java.util.concurrent.Future<?> echoFuture = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Echo loop that runs until the thread is interrupted, which is how
                        // cancel(true) and shutdownNow end it.
                        while (!Thread.currentThread().isInterrupted()) {
                            Serializable receive = serverSwapManager.receive();
                            boolean send = serverSwapManager.send(receive);
                            // A message the server fails to send back is only logged, so the
                            // client later sees an echo that differs from the queue head.
                            if (!send) {
                                System.out.println("server : send failure ! " + receive);
                            }
                        }
                    } catch (InterruptedException e) {
                        System.out.println("server receive thread interrupted!");
                    }
                }
            });
            System.out.println("server: 启动echo服务");

            final Queue<String> queue = Queues.newConcurrentLinkedQueue();
            java.util.concurrent.Future<?> sendFuture = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 1; i <= 100_000; i++) {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            // Pads the counter to six digits: i = 1 gives "000001", and i = 100000
                            // stays "100000".
                            String uuid = Strings.padStart(i + "", 6, '0');
                            while (!queue.offer(uuid)) {
                                System.out.println("queue is full, sleep 5 second! count:" + queue.size());
                                TimeUnit.SECONDS.sleep(5);
                            }

                            // The value is already queued before this send, so it is present
                            // before its echo can arrive. A refused send is retried with the same
                            // value every 5 seconds, which keeps the order.
                            while (!clientSwapManager.send(uuid)) {
                                System.out.println("send so quickly, sleep 5 second! count:" + result.get());
                                TimeUnit.SECONDS.sleep(5);
                            }
                        }
                    } catch (InterruptedException e) {
                        System.out.println("client send thread interrupted!");
                    }

                    // Reached after the full run and also after an interruption, so the test
                    // thread is released either way. A second countDown after a mismatch has no
                    // effect.
                    countDownLatch.countDown();
                }
            });
            System.out.println("client 启动发送服务");

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Serializable receive = clientSwapManager.receive();
                            String one = queue.poll();
                            result.incrementAndGet();
                            // Echoes must match the queue head one for one. On a mismatch the
                            // counter is zeroed so the final assertion fails, the latch is
                            // released, and both the sender and the echo task are cancelled.
                            if (!receive.equals(one)) {
                                System.err.println(String.format("\r\n检查队列内容与收到内容不符 ! 已收到%s个,本次接收内容:%s,队列弹出内容:%s",
                                        result.get(), receive, one));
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
            System.out.println("client 启动接收服务");

            countDownLatch.await();
            MatcherAssert.assertThat(result.get(), Matchers.greaterThan(0));
        } finally {
            // Interrupts every task still running, including the client receiver, which otherwise
            // stops only on a mismatch or an interruption.
            executorService.shutdownNow();
        }
    }

}
