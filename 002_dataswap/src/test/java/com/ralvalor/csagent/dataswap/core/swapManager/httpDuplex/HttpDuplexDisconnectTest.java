package com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * The server stops; the client's disconnect listener fires and the client reports itself not
 * connected.
 */
public class HttpDuplexDisconnectTest {

    @Test
    public void serverStopIsSeenByClient() throws Exception {
        SwapConfig serverConfig = new SwapConfig();
        serverConfig.setManagerMode(SwapManager.Mode.Server);
        serverConfig.setLocalPort(11000);
        SwapManager server = SwapManagerFactory.getSwapManager(serverConfig);

        SwapConfig clientConfig = new SwapConfig();
        clientConfig.setManagerMode(SwapManager.Mode.Client);
        clientConfig.setDestHost("127.0.0.1");
        clientConfig.setDestPort(11000);
        SwapManager client = SwapManagerFactory.getSwapManager(clientConfig);

        Future<SwapManager> serverFuture = server.startSwap();
        client.startSwap().sync();
        serverFuture.sync();
        // Several request/response rounds pass on the one connection before the stop.
        Thread.sleep(1000);
        Assert.assertTrue(client.isSwapConnected());

        final CountDownLatch disconnected = new CountDownLatch(1);
        client.addDisconnectedListener(new GenericFutureListener() {
            @Override
            public void operationComplete(Future future) throws Exception {
                disconnected.countDown();
            }
        });
        server.stopSwap();

        Assert.assertTrue(disconnected.await(10, TimeUnit.SECONDS));
        Assert.assertFalse(client.isSwapConnected());
        client.stopSwap();
    }
}
