package com.ralvalor.csagent.agentCore.consts;

public interface IReadListener {
    /**
     * Data and the disconnect flag arrive in one callback, not as separate events.
     */
    void onRead(Object data, boolean disconnect);
}
