/*
 * Checks that a frontend and backend pair can be stopped, started again on new ports, and still
 * deliver a message. A first pair starts on one port pair and is stopped. After a five second
 * pause, a second pair starts on other ports and one random UUID string is sent. The server must
 * return that string within ten seconds.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapManager;

import io.netty.util.concurrent.Future;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Test;

public class FtpSimplexRestartTest {

    private static SwapManager clientSwapManager;
    private static SwapManager serverSwapManager;

    @AfterClass
    public static void afterClass() throws Exception {
        stopDataswap();
    }

    private static void stopDataswap() throws Exception {
        clientSwapManager.stopSwap();
        serverSwapManager.stopSwap();
    }

    public static void startDataswap(int port, int channelPort) throws Exception {
        clientSwapManager = FtpSimplexFrontend.getFrontendSwapManager(port, channelPort);
        Future<SwapManager> one = clientSwapManager.startSwap();

        // The backend gets the same two ports in reverse order. For port 10021 and channel port
        // 11021, the frontend gets (10021, 11021) and the backend gets (11021, 10021).
        serverSwapManager = FtpSimplexBackend.getBackendSwapManager(channelPort, port);
        Future<SwapManager> two = serverSwapManager.startSwap();

        // Both starts run together; sync waits for each and rethrows a start failure.
        one.sync();
        two.sync();
    }

    @Test
    public void test1() throws Exception {
        int port1 = 10021, port2 = 20021;
        int channelPort1 = 11021, channelPort2 = 21021;
        startDataswap(port1, channelPort1);
        stopDataswap();

        TimeUnit.SECONDS.sleep(5);

        startDataswap(port2, channelPort2);
        String message = UUID.randomUUID().toString();
        clientSwapManager.send(message);

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            java.util.concurrent.Future<String> future = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return (String) serverSwapManager.receive();
                }
            });
            // The timeout turns a lost message into a TimeoutException instead of a hanging test.
            String result = future.get(10, TimeUnit.SECONDS);
            MatcherAssert.assertThat(result, Matchers.equalTo(message));
        } finally {
            executorService.shutdownNow();
            stopDataswap();
        }
    }
}
