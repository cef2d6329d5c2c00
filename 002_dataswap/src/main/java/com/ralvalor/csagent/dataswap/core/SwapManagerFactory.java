package com.ralvalor.csagent.dataswap.core;

import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.FtpSimplexSwapManager;
import com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex.HttpDuplexClient;
import com.ralvalor.csagent.dataswap.core.swapManager.httpDuplex.HttpDuplexServer;

public class SwapManagerFactory {

    /**
     * 创建 SwapManager
     *
     * @throws IllegalArgumentException if param can not accepted
     */
    public static SwapManager getSwapManager(SwapConfig config) {

        // The communication type is checked first. Manager mode matters only for HTTP duplex, so
        // an FTP config with no mode set still gets a manager.
        if (config.getCommunicationType() == SwapConfig.COMMUNICATION_TYPE_HTTP_DUPLEX) {

            // 双向通信
            if (SwapManager.Mode.Client == config.getManagerMode()) {
                return new HttpDuplexClient(config);
            } else if (SwapManager.Mode.Server == config.getManagerMode()) {
                return new HttpDuplexServer(config);
            }

        } else if (config.getCommunicationType() == SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX) {
            // Ftp 单向通信
            return new FtpSimplexSwapManager(config);
        }
        // Reached for an unknown type, or for HTTP duplex with mode None or null.
        throw new IllegalArgumentException("unknown manager mode " + config.getManagerMode() + " and " +
                "communication type " + config.getCommunicationType());
    }

}
