package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer;

/**
 * <b>类名称</b>：FtpReceiver
 * <b>类描述</b>：ftp接收器
 */
public interface FtpReceiver {
    /**
     * ftp 文件接收到时回调
     *
     * @param fileName 文件名称
     * @param data     文件数据
     */
    void onFileReceive(String fileName, byte[] data);
}
