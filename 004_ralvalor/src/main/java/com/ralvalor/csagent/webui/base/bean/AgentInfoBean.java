/*
 * Agent parameter record extended with runtime figures: a connection count, an active flag, an
 * active state and a history count. All of them are held as plain mutable fields with accessors.
 */
package com.ralvalor.csagent.webui.base.bean;

import com.ralvalor.csagent.webui.base.entity.AgentParam;

public class AgentInfoBean extends AgentParam {

    private int connCount;

    private boolean isActive;

    private AgentInfoState activeState;

    private int historyCount;

    public int getConnCount() {
        return connCount;
    }

    public void setConnCount(int connCount) {
        this.connCount = connCount;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * The setter writes the isActive field, which pairs with the boolean-style isActive() getter.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    public AgentInfoState getActiveState() {
        return activeState;
    }

    public void setActiveState(AgentInfoState activeState) {
        this.activeState = activeState;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }
}
