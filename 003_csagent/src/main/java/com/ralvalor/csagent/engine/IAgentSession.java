/*
 * Describes one agent session: its local, source and destination addresses, start time and network
 * traffic, whether it has timed out, and how to destroy it.
 */
package com.ralvalor.csagent.engine;

public interface IAgentSession {

    long getNetworkTraffic();

    /**
     * session是否超时
     *
     * @return
     */
    boolean isTimeout();

    /**
     * 销毁连接
     */
    void destroy();

    /**
     * 本端地址
     *
     * @return
     */
    String getLocalAddress();

    /**
     * 源地址
     *
     * @return
     */
    String getSourceAddress();

    /**
     * 目的地址
     *
     * @return
     */
    String getDestAddress();

    /**
     * 开始时间
     *
     * @return
     */
    long getStartTime();

    String getSessionId();

    boolean isRouteLocal();

}
