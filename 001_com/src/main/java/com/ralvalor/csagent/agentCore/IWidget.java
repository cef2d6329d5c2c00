package com.ralvalor.csagent.agentCore;

/**
 * Start and stop lifecycle. Both steps may throw checked exceptions.
 */
public interface IWidget {

    void startup() throws Exception;

    void shutdown() throws Exception;
}
