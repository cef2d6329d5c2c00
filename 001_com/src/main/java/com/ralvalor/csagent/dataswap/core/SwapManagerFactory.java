/*
 * Creates the SwapManager subclass that matches the config's mode: ClientSwapManager for Client,
 * ServerSwapManager for Server.
 */
package com.ralvalor.csagent.dataswap.core;

import com.ralvalor.csagent.dataswap.core.swapManager.ClientSwapManager;
import com.ralvalor.csagent.dataswap.core.swapManager.ServerSwapManager;

public class SwapManagerFactory {

	/**
	 * @param config
	 * @return
	 */
	public static SwapManager getSwapManager(SwapConfig config) {
		if (SwapManager.Mode.Client == config.getManagerMode()) {
			return new ClientSwapManager(config);
		} else if (SwapManager.Mode.Server == config.getManagerMode()) {
			return new ServerSwapManager(config);
		}

		// A null mode matches neither branch and ends here with IllegalArgumentException.
		throw new IllegalArgumentException("unknow manager mode : " + config.getManagerMode());
	}

}
