/*
 * Receives the raw bytes of one uploaded file.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

public interface ReceiveCallback {
    void onReceive(byte[] data);
}
