package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.SwapManagerFactory;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public class FtpSimplexFrontend {

    public static SwapManager getFrontendSwapManager() {
        // These ports mirror FtpSimplexBackend: this side listens on 11021 and sends to the
        // backend's 10021.
        int ftpPort = 10021;
        int channelPort = 11021;

        return getFrontendSwapManager(ftpPort, channelPort);
    }

    public static SwapManager getFrontendSwapManager(final int ftpPort, final int channelPort) {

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

        Future<SwapManager> future = swapManager.startSwap();

        // sync rethrows the cause if start fails, so main exits with that exception.
        future.sync();
        // Released by the disconnect listener. main waits on it, then stops the manager.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        if (future.isSuccess()) {
            System.out.println("frontend connect success");
            
            // Raw listener type, matching the raw parameter of addDisconnectedListener.
            swapManager.addDisconnectedListener(new GenericFutureListener() {
                @Override
                public void operationComplete(Future future) throws Exception {
                    System.out.println("frontend disconnected");
                    countDownLatch.countDown();
                }
                
            });
        } else {
            System.out.println("frontend start failure");
        }
        // No timeout: main stays here until a disconnect is reported.
        countDownLatch.await();
        swapManager.stopSwap();
        System.out.println("frontend ############");

    }

}
