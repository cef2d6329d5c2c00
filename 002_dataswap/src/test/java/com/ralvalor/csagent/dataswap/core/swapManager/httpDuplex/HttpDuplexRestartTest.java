/*
 * Checks that a client and server pair can be stopped, started again on another port, and still
 * carry data. The test brings both up on port 11000, stops them, then brings a fresh pair up on
 * 22000. It sends one random UUID string from the client and expects the server to receive the
 * same string within 10 seconds.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Test;

public class HttpDuplexRestartTest {
    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;


    @AfterClass
    public static void afterClass() throws Exception {
        // Runs after test1 has already stopped both managers in its finally block, so stopSwap is
        // called a second time on each.
        HttpDuplexRestartTest.stopDataswap();
    }

    /**
     * stop client and server
     *
     * @throws Exception in current thread
     */
    private static void stopDataswap() throws Exception {
        clientSwapManager.stopSwap();
        serverSwapManager.stopSwap();
    }

    public static void startDataswap(int port) throws Exception {
        // The server goes first so its port is bound before the client, whose startSwap blocks
        // until connected, tries to reach it.
        startSwapServer(port);
        startSwapClient(port);

    }

    /**
     * launch swap server
     *
     * @throws Exception in current thread
     */
    private static void startSwapServer(int port) throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Server);
        config.setLocalPort(port);
        serverSwapManager = SwapManagerFactory.getSwapManager(config);
        serverSwapManager.startSwap();
    }

    /**
     * launch swap client , will connect to swap service , and block!
     *
     * @throws Exception in current thread
     */
    private static void startSwapClient(int port) throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Client);
        config.setDestPort(port);
        config.setDestHost("127.0.0.1");
        clientSwapManager = SwapManagerFactory.getSwapManager(config);
        clientSwapManager.startSwap().sync();
    }


    @Test
    public void test1() throws Exception {
        startDataswap(11000);
        stopDataswap();

        // A new port and new manager instances, so this exercises a fresh startup after a full
        // shutdown rather than reuse of the same objects.
        startDataswap(22000);

        // send a message from client to server
        String message = UUID.randomUUID().toString();
        clientSwapManager.send(message);

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            // Receiving runs on another thread so the wait can be bounded: future.get gives up
            // with a TimeoutException after 10 seconds.
            Future<String> future = executorService.submit(new Callable<String>() {
                public String call() throws Exception {
                    return (String) serverSwapManager.receive();
                }
            });
            // block for result
            String result = future.get(10, TimeUnit.SECONDS);
            MatcherAssert.assertThat(result, Matchers.equalTo(message));
        } finally {
            executorService.shutdownNow();
            stopDataswap();
        }
    }
}
