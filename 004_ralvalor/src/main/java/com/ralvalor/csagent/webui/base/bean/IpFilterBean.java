package com.ralvalor.csagent.webui.base.bean;

import java.io.Serializable;

/**
 * 黑白名单中的一个ip及其说明。两个条目的ip相同即为同一条目，与说明无关。
 */
public class IpFilterBean implements Serializable {

    private String ip;

    private String note;

    public IpFilterBean() {
    }

    public IpFilterBean(String ip, String note) {
        this.ip = ip;
        this.note = note;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IpFilterBean that = (IpFilterBean) o;
        return ip != null ? ip.equals(that.ip) : that.ip == null;
    }

    @Override
    public int hashCode() {
        return ip != null ? ip.hashCode() : 0;
    }
}
