/*
 * Operation-log record extended with search criteria: a start time, an end time and a log type.
 * ICSDao passes this bean to findOperateLog and countOperateLog as the filter. The extra fields
 * are transient, so Java serialization of the bean leaves them out.
 */
package com.ralvalor.csagent.webui.base.bean;

import com.ralvalor.csagent.webui.base.entity.LogsUser;

import java.util.Date;

public class OperateLogBean extends LogsUser {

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
     * The output is labelled LogsUserBean, lists the three search fields and then appends the
     * superclass's toString.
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
