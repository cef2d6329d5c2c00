package com.ralvalor.csagent.webui.base.entity;

/**
 * 系统用户(t_user)
 */
public class User {

    /**
     * A uuid.
     */
    private String id;

    private String name;

    /**
     * SHA-1 hex of the password, salted with the user name.
     */
    private String password;

    private int status;

    private String note;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
