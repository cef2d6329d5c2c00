package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Collections;

public class FtpSimplexBackend {

    public static SwapManager getBackendSwapManager() {
        // These ports mirror FtpSimplexFrontend: each side's destPort is the other's localPort.
        int ftpPort = 11021;
        int channelPort = 10021;

        return getBackendSwapManager(ftpPort, channelPort);
    }

    public static SwapManager getBackendSwapManager(final int ftpPort, final int channelPort) {

        SwapConfig config = new SwapConfig();
        // No manager mode is set, and the factory ignores mode for this type.
        config.setCommunicationType(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX);
        config.setDestHost("127.0.0.1");
        config.setDestPort(ftpPort);
        config.setDestUsername("ftpUser");
        config.setDestPassword("ftpPass");
        config.setLocalPort(channelPort);
        // The account is the same pair the peer logs in with, so each side accepts the other.
        config.setLocalAccounts(Collections.singletonMap("ftpUser", "ftpPass"));

        return SwapManagerFactory.getSwapManager(config);
    }

    public static void main(String[] args) throws Exception {
        SwapManager swapManager = getBackendSwapManager();
        // The listener only prints the outcome and does not stop anything on failure.
        swapManager.startSwap().addListener(new GenericFutureListener<Future<? super SwapManager>>() {
            @Override
            public void operationComplete(Future<? super SwapManager> future) throws Exception {
                if (future.isSuccess()) {
                    System.out.println("backend start success");
                } else {
                    System.out.println("backend start failure");
                }
            }
        });
    }

}
