package com.ralvalor.csagent.webui.base.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户操作日志(t_logs_user)：谁在何时调用了哪个类的哪个方法，参数、结果、异常信息与耗时
 */
public class LogsUser implements Serializable {

    private String id;

    private String userName;

    private String className;

    private String methodName;

    /**
     * The call's arguments as JSON.
     */
    private String args;

    /**
     * True when the call returned, false when it threw; null leaves it out of a search.
     */
    private Boolean result;

    /**
     * The stack trace when the call threw.
     */
    private String note;

    private Date createtime;

    /**
     * Milliseconds the call took.
     */
    private Integer useTime;

    private String uuid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Integer getUseTime() {
        return useTime;
    }

    public void setUseTime(Integer useTime) {
        this.useTime = useTime;
    }

    /**
     * The user-log SELECT gives n_use_time the alias userTime.
     */
    public void setUserTime(Integer userTime) {
        this.useTime = userTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "LogsUser{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", args='" + args + '\'' +
                ", result=" + result +
                ", note='" + note + '\'' +
                ", createtime=" + createtime +
                ", useTime=" + useTime +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
