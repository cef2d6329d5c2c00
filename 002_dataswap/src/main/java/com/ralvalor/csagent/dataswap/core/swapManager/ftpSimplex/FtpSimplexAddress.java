package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Ftp 单向通信的一端地址：本端的ftp客户端地址和ftp服务端地址，两者都可能为空
 */
public class FtpSimplexAddress extends SocketAddress {

    private final InetSocketAddress clientAddress;
    private final InetSocketAddress serverAddress;

    public FtpSimplexAddress(InetSocketAddress clientAddress, InetSocketAddress serverAddress) {
        this.clientAddress = clientAddress;
        this.serverAddress = serverAddress;
    }

    @Override
    public String toString() {
        return "client:" + clientAddress + ",server:" + serverAddress;
    }
}
