package com.ralvalor.csagent.webui.base.bean;

/**
 * agent运行状态：停止、启动、已启动但不可用
 */
public enum AgentInfoState {
    stop, start, unavailable
}
