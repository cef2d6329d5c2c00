/*
 * Extends the LogsUser log entry with search criteria: a time window and a log type. It serves as
 * the filter argument to ICSDao findOperateLog and countOperateLog.
 */
package com.ralvalor.csagent.agentServer.bean;

import com.ralvalor.csagent.agentServer.entity.LogsUser;

import java.util.Date;

public class OperateLogBean extends LogsUser{
    /**
     * Marked transient, so Java serialization skips these filter fields and carries only the
     * inherited log data.
     */
    private transient Date searchStartTime;
    private transient Date searchEndTime;
    private transient String logsType;

    public String getLogsType() {
        return logsType;
    }

    public void setLogsType(String logsType) {
        this.logsType = logsType;
    }

    public Date getSearchStartTime() {
        return searchStartTime;
    }

    public void setSearchStartTime(Date searchStartTime) {
        this.searchStartTime = searchStartTime;
    }

    public Date getSearchEndTime() {
        return searchEndTime;
    }

    public void setSearchEndTime(Date searchEndTime) {
        this.searchEndTime = searchEndTime;
    }

    /**
     * Prints the filter fields first, then the inherited LogsUser output.
     */
    @Override
    public String toString() {
        return "LogsUserBean{" +
                "searchStartTime=" + searchStartTime +
                ", searchEndTime=" + searchEndTime +
                ", logsType='" + logsType + '\'' +
                "} " + super.toString();
    }
}
