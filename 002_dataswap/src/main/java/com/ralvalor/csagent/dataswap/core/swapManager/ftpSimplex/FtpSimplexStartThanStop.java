/*
 * Configures a frontend swap manager for FTP simplex exchange with a local FTP endpoint, runs it
 * for five seconds and then stops it. The configuration names the remote host, port and login, a
 * local port, and one local account with the same login. The factory picks the implementation from
 * the communication type.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * 只启动 客户端服务
 */
public class FtpSimplexStartThanStop {

    public static SwapManager getFrontendSwapManager() {
        int ftpPort = 10021;
        int channelPort = 11021;
        return getFrontendSwapManager(ftpPort, channelPort);
    }

    public static SwapManager getFrontendSwapManager(int ftpPort, int channelPort) {
        SwapConfig config = new SwapConfig();
        config.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX);
        config.setDestHost("127.0.0.1");
        config.setDestPort(ftpPort);
        config.setDestUsername("ftpUser");
        config.setDestPassword("ftpPass");
        config.setLocalPort(channelPort);
        config.setLocalAccounts(Collections.singletonMap("ftpUser", "ftpPass"));
        return SwapManagerFactory.getSwapManager(config);
    }

    public static void main(String[] args) throws Exception {
        SwapManager swapManager = getFrontendSwapManager();
        swapManager.startSwap();
        // Keeps the manager running for five seconds before stopSwap. main never waits on the
        // future that startSwap returns, so the start may still be in progress here.
        TimeUnit.SECONDS.sleep(5);
        swapManager.stopSwap();
        System.out.println("frontend ############");

    }

}
