package com.ralvalor.csagent.webui.base.entity;

/**
 * 用户与菜单的授权关系(t_user_menu)
 */
public class UserTolMenu {

    private String id;

    private String userId;

    /**
     * A node id of menulist.json.
     */
    private String menuId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }
}
