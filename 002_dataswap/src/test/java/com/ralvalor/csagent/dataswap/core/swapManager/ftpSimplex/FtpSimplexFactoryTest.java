package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import io.netty.util.concurrent.Future;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class FtpSimplexFactoryTest {

    @Test
    public void testGetSwapManagerType() throws Exception {
        SwapConfig config = new SwapConfig();
        config.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX);
        // Only the type is set and the mode stays null; the factory still returns an FTP manager.
        SwapManager swapManager = SwapManagerFactory.getSwapManager(config);
        MatcherAssert.assertThat(swapManager, Matchers.instanceOf(FtpSimplexSwapManager.class));
    }


    /**
     * 测试启动后立即查询，状态为未连接
     * @throws Exception
     */
    @Test
    public void testSwapManagerIsConnected() throws Exception {

        SwapManager swapManager = FtpSimplexFrontend.getFrontendSwapManager();
        try {

            swapManager.startSwap();  /* 注意此处不会阻塞,下面流程照常进行 */

            // Checked immediately, with no peer started, so the result must be false.
            MatcherAssert.assertThat(swapManager.isSwapConnected(), Matchers.is(false));

        } finally {
            swapManager.stopSwap();
        }

    }

    @Test
    public void testSwapManagerIsConnected2() throws Exception {

        SwapManager server = FtpSimplexBackend.getBackendSwapManager();
        SwapManager client = FtpSimplexFrontend.getFrontendSwapManager();

        try {

            Future<SwapManager> serverFuture = server.startSwap();

            Future<SwapManager> clientFuture = client.startSwap();

            // Unlike await, sync rethrows the failure cause, so a failed start fails the test
            // here.
            clientFuture.sync();
            serverFuture.sync();

            MatcherAssert.assertThat(client.isSwapConnected(), Matchers.is(true));
            MatcherAssert.assertThat(server.isSwapConnected(), Matchers.is(true));

        } finally {
            client.stopSwap();
            server.stopSwap();
        }

    }

    @Test(expected = java.lang.IllegalArgumentException.class)
    public void testGetSwapManagerUnknown() throws Exception {
        // The type keeps its default of HTTP duplex, and mode None there ends in
        // IllegalArgumentException.
        SwapConfig config = new SwapConfig();
        config.setManagerMode(SwapManager.Mode.None);
        SwapManagerFactory.getSwapManager(config);
    }

}
