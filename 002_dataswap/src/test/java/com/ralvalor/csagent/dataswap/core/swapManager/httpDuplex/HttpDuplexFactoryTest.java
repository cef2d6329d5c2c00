/*
 * Tests SwapManagerFactory: Client and Server modes yield HttpDuplexClient and HttpDuplexServer,
 * and mode None throws IllegalArgumentException. Connection state is checked for a lone server, a
 * lone client and a connected pair on port 11000. Each connection test stops its managers in
 * finally, so the next test begins with those managers stopped.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import io.netty.util.concurrent.Future;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

/**
 * httpduplex 版本的 factory 测试案例
 *
 */
public class HttpDuplexFactoryTest {

    @Test
    public void testGetSwapManagerClient() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Client);
        SwapManager swapManager = SwapManagerFactory.getSwapManager(config);
        MatcherAssert.assertThat(swapManager, Matchers.instanceOf(HttpDuplexClient.class));
    }

    @Test
    public void testGetSwapManagerServer() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Server);
        SwapManager swapManager = SwapManagerFactory.getSwapManager(config);
        MatcherAssert.assertThat(swapManager, Matchers.instanceOf(HttpDuplexServer.class));
    }


    /**
     * 测试Server
     *
     * @throws Exception
     */
    @Test
    public void testSwapManagerIsConnected() throws Exception {
        SwapManager swapManager = getServerSwapManager();
        try {
            // Startup is not awaited, and with no client started no connection exists.
            swapManager.startSwap();
            MatcherAssert.assertThat(swapManager.isSwapConnected(), Matchers.is(false));
        } finally {
            swapManager.stopSwap();
        }
    }

    private SwapManager getServerSwapManager() {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Server);
        config.setLocalPort(11000);
        return SwapManagerFactory.getSwapManager(config);
    }

    /**
     * 测试client
     *
     * @throws Exception
     */
    @Test
    public void testSwapManagerIsConnected3() throws Exception {
        SwapManager client = getClientSwapManager();
        try {
            // No server is started here, and isSwapConnected is read right after startSwap without
            // waiting on its future; the client channel is only assigned in the connect listener.
            client.startSwap();
            MatcherAssert.assertThat(client.isSwapConnected(), Matchers.is(false));
        } finally {
            client.stopSwap();
        }


    }

    /**
     * 检测连接是否正常进行
     *
     * @throws Exception
     */
    @Test
    public void testSwapManagerIsConnected2() throws Exception {
        SwapManager server = getServerSwapManager();
        SwapManager client = getClientSwapManager();
        try {
            Future<SwapManager> serverFuture = server.startSwap();
            // sync() on the client startup waits for a successful connect and rethrows a failure,
            // so the assertions run with the connection made.
            client.startSwap().sync();
            serverFuture.sync();

            MatcherAssert.assertThat(client.isSwapConnected(), Matchers.is(true));
            MatcherAssert.assertThat(server.isSwapConnected(), Matchers.is(true));
        } finally {
            // The client stops first, closing its connection before the server shuts down.
            client.stopSwap();
            server.stopSwap();
        }
    }

    private SwapManager getClientSwapManager() {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.Client);
        config.setDestHost("127.0.0.1");
        config.setDestPort(11000);
        return SwapManagerFactory.getSwapManager(config);
    }


    @Test(expected = IllegalArgumentException.class)
    public void testGetSwapManagerUnknown() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.None);
        SwapManagerFactory.getSwapManager(config);
    }

}
