package com.ralvalor.csagent.dataswap.core;

import java.util.Map;

/**
 * SwapConfig 类提供给用户进行创建 SwapManager 的配置信息
 */
public class SwapConfig {

    /**
     * SwapManagerFactory accepts only these two values; any other type ends in
     * IllegalArgumentException.
     */
    public static final int COMMUNICATION_TYPE_HTTP_DUPLEX = 0;       // Http 双向通信
    public static final int COMMUNICATION_TYPE_FTP_SIMPLEX = 1;       // 通过 Ftp 进行单向通信
    public static final int COMMUNICATION_TYPE_NETTY4_HTTP = 0;

    /**
     * The default type is HTTP duplex, so a config that sets only a manager mode builds an HTTP
     * manager.
     */
    private int communicationType = COMMUNICATION_TYPE_HTTP_DUPLEX;

    /* 通用配置 */
    private String destHost;     // 需要连接的 ServerSwapManger 的配置信息
    private int destPort;     // 需要连接的 ServerSwapManger 的配置信息
    /**
     * Null by default. The factory reads it only for HTTP duplex, where null or None is rejected;
     * FTP simplex ignores it.
     */
    private SwapManager.Mode managerMode;

    private int srcPort;

    /**
     * In the FTP helpers, localPort is this side's own port and destPort is the peer's localPort.
     */
    private int localPort;

    // 服务端使用
    private Map<String,String> localAccounts; // 服务端账号密码
    // 客户端使用
    private String destUsername;  // 客户端连接需要用到的用户名
    private String destPassword;


    /* Http 双向通信的配置 ，默认 httpDataCountMax =  200,
    serverWorkerThreadSize =  0,
    keepAlive = true
    httpRequestInterval = 10*/
    private int httpDataCountMax = 200;
    private int serverWorkerThreadSize = 0;
    private boolean httpKeepAlive = true;
    private int httpRequestInterval = 10;


    /* FTP 单项通信的配置 */
    private long ftpSendPeriodMill = 500;   // 数据打包发送周期,默认500毫秒 最多把这段时间内缓存的消息打包传输

    public int getCommunicationType() {
        return communicationType;
    }

    public int getHttpDataCountMax() {
        return httpDataCountMax;
    }

    public int getServerWorkerThreadSize() {
        return serverWorkerThreadSize;
    }

    /**
     * Returns the same field as isHttpKeepAlive.
     */
    public boolean getDefaultKeepAlive() {
        return httpKeepAlive;
    }

    public int getHttpRequestInterval() {
        return httpRequestInterval;
    }

    public boolean isHttpKeepAlive() {
        return httpKeepAlive;
    }

    public void setCommunicationType(int communicationType) {
        this.communicationType = communicationType;
    }

    public String getDestHost() {
        return destHost;
    }

    public void setHttpDataCountMax(int httpDataCountMax) {
        this.httpDataCountMax = httpDataCountMax;
    }

    public void setHttpKeepAlive(boolean httpKeepAlive) {
        this.httpKeepAlive = httpKeepAlive;
    }

    public void setServerWorkerThreadSize(int serverWorkerThreadSize) {
        this.serverWorkerThreadSize = serverWorkerThreadSize;
    }

    public void setHttpRequestInterval(int httpRequestInterval) {
        this.httpRequestInterval = httpRequestInterval;
    }

    public void setDestHost(String ip) {
        this.destHost = ip;
    }

    public int getDestPort() {
        return destPort;
    }

    public void setDestPort(int port) {
        this.destPort = port;
    }

    public SwapManager.Mode getManagerMode() {
        return managerMode;
    }

    public void setManagerMode(SwapManager.Mode managerMode) {
        this.managerMode = managerMode;
    }

    public int getSrcPort() { return srcPort; }

    /**
     * This sets only srcPort; localPort is set through setLocalPort.
     */
    public void setSrcPort(int srcPort) { this.srcPort = srcPort; }

    public int getLocalPort() { return localPort; }

    public void setLocalPort(int localPort) { this.localPort = localPort; }

    public String getDestUsername() {
        return destUsername;
    }

    public void setDestUsername(String destUsername) {
        this.destUsername = destUsername;
    }

    public String getDestPassword() {
        return destPassword;
    }

    public void setDestPassword(String destPassword) {
        this.destPassword = destPassword;
    }

    /**
     * The map is kept by reference, so later changes the caller makes to it are visible here.
     */
    public void setLocalAccounts(Map<String,String> localAccounts) {
        this.localAccounts = localAccounts;
    }

    public Map<String,String> getLocalAccounts() {
        return localAccounts;
    }

    public long getFtpSendPeriodMill() {
        return ftpSendPeriodMill;
    }

    public void setFtpSendPeriodMill(long ftpSendPeriodMill) {
        this.ftpSendPeriodMill = ftpSendPeriodMill;
    }
}
