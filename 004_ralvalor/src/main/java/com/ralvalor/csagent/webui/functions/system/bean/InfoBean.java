package com.ralvalor.csagent.webui.functions.system.bean;

/**
 * 信息页面的一项：名称、值，以及分组(如 base、run)
 */
public class InfoBean {

    private final String name;

    private final String value;

    private final String type;

    public InfoBean(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
