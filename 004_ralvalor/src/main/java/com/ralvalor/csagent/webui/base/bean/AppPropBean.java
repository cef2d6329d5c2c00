package com.ralvalor.csagent.webui.base.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.util.StringUtils;

/**
 * 系统配置项：code为AppPropConst的名称，desc、note、type、sortNumber取自AppPropConst
 */
public class AppPropBean {

    private String code;

    private String value;

    private String desc;

    private String note;

    private String type;

    private int sortNumber;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value as a number, or null when it is blank. Left out of the JSON, as text values have
     * no number.
     */
    @JsonIgnore
    public Integer getInt() {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(int sortNumber) {
        this.sortNumber = sortNumber;
    }
}
