package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapManager;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FtpSimplexConnectionTest {

    /**
     * Shared by all tests in the class; started once before them and stopped once after them.
     */
    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;

    @BeforeClass
    public static void beforeClass() throws Exception {
        // Both sides are started before blocking on either, so each can reach the other's port
        // while the other is coming up.
        Future<SwapManager> serverStartFuture = startSwapServer();
        Future<SwapManager> clientStartFuture = startSwapClient();

        // get has no timeout, so class setup hangs if a side never finishes starting.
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
        // Despite the field name, this holds the frontend; the client field holds the backend.
        serverSwapManager = FtpSimplexFrontend.getFrontendSwapManager();
        return serverSwapManager.startSwap();
    }

    private static Future<SwapManager> startSwapClient() throws Exception {
        clientSwapManager = FtpSimplexBackend.getBackendSwapManager();
        return clientSwapManager.startSwap();
    }


    @Test
    public void testIsSwapConnected() throws Exception {

        MatcherAssert.assertThat(clientSwapManager.isSwapConnected(), Matchers.is(true));
        MatcherAssert.assertThat(serverSwapManager.isSwapConnected(), Matchers.is(true));

    }



    @Test
    public void testGetMode() throws Exception {
        // Both managers are expected to report "#", compared without regard to case.
        MatcherAssert.assertThat(clientSwapManager.getMode(), Matchers.equalToIgnoringCase("#"));

        MatcherAssert.assertThat(serverSwapManager.getMode(), Matchers.equalToIgnoringCase("#"));

    }


    @Test
    public void testSendAndReceive() throws Exception {
        final String message = UUID.randomUUID().toString();

        clientSwapManager.send(message);
        // 用同步读取
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            Future<String> future = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return (String) serverSwapManager.receive();
                }
            });

            String result = future.get(10, TimeUnit.SECONDS);
            MatcherAssert.assertThat(result, Matchers.equalTo(message));
        } finally {
            executorService.shutdownNow();
        }
    }

    @Test
    public void testIsRunning() throws Exception {
        // A running manager refuses another start and names its running state.
        for (SwapManager running : new SwapManager[] {clientSwapManager, serverSwapManager}) {
            try {
                running.startSwap();
                Assert.fail("started twice");
            } catch (IllegalStateException e) {
                MatcherAssert.assertThat(e.getMessage(), Matchers.equalTo("connected"));
            }
        }
    }



}
