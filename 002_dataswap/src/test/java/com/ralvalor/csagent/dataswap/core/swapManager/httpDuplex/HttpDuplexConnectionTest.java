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
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpDuplexConnectionTest {
    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Both startups are requested before either is awaited; get() then blocks until each
        // succeeds or rethrows its failure.
        Future<SwapManager> serverStartFuture = startSwapServer();
        Future<SwapManager> clientStartFuture = startSwapClient();
        clientStartFuture.get();
        System.out.println("client startup...");
        serverStartFuture.get();
        System.out.println("server startup...");
    }

    @AfterClass
    public static void afterClass() throws Exception {
        clientSwapManager.stopSwap();
        serverSwapManager.stopSwap();
    }

    private static Future<SwapManager> startSwapServer() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Server);
        config.setLocalPort(11000);
        serverSwapManager = SwapManagerFactory.getSwapManager(config);
        return serverSwapManager.startSwap();
    }

    private static Future<SwapManager> startSwapClient() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Client);
        config.setDestPort(11000);
        config.setDestHost("127.0.0.1");
        clientSwapManager = SwapManagerFactory.getSwapManager(config);
        return clientSwapManager.startSwap();
    }

    @Test
    public void testIsSwapConnected() throws Exception {
        // Both sides can report connected because beforeClass waited on both startup futures.
        MatcherAssert.assertThat(clientSwapManager.isSwapConnected(), Matchers.is(true));
        MatcherAssert.assertThat(serverSwapManager.isSwapConnected(), Matchers.is(true));
    }

    @Test
    public void testGetMode() throws Exception {
        MatcherAssert.assertThat(clientSwapManager.getMode(), Matchers.equalToIgnoringCase("client"));
        MatcherAssert.assertThat(serverSwapManager.getMode(), Matchers.equalToIgnoringCase("server"));
    }


    @Test
    public void testSendAndReceive() throws Exception {
        final String message = UUID.randomUUID().toString();
        clientSwapManager.send(message);

        // The receive runs on its own thread so the wait can be bounded. After 10 seconds get()
        // throws TimeoutException and fails the test, and shutdownNow interrupts a receive still
        // blocked.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<String> future;
        try {
            future = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The cast holds because the client sent a String.
                    return (String) serverSwapManager.receive();
                }
            });
            String result = future.get(10L, TimeUnit.SECONDS);
            MatcherAssert.assertThat(result, Matchers.equalTo(message));
        } finally {
            executorService.shutdownNow();
        }

    }


    @Test
    public void testIsRunning() throws Exception {
        MatcherAssert.assertThat(clientSwapManager.isSwapConnected(), Matchers.is(true));
        MatcherAssert.assertThat(serverSwapManager.isSwapConnected(), Matchers.is(true));
    }

}
