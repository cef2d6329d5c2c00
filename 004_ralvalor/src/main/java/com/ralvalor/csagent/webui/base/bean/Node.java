package com.ralvalor.csagent.webui.base.bean;

/**
 * 描述：菜单树节点（导航、菜单、菜单url）信息.
 * id 按层级用点分隔，如导航 "1"、其下菜单 "1.2"、菜单下url "1.2.3"；id也是授权(t_user_menu)使用的编号。
 */
public class Node {

    private String id;

    /**
     * Servlet path ending in .do.
     */
    private String href;

    /**
     * The label shown for the node.
     */
    private String desc;

    private boolean active;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The id with its last segment taken off ("1.2.3" gives "1.2"); null for a top-level node.
     */
    public String parentId() {
        int idx = id.lastIndexOf('.');
        return idx < 0 ? null : id.substring(0, idx);
    }
}
