package com.ralvalor.csagent.webui.base.bean;

import java.util.List;

/**
 * 描述：导航节点信息，包含其下的菜单.
 */
public class Navigate extends Node {

    private List<Menu> menus;

    public List<Menu> getMenus() {
        return menus;
    }

    public void setMenus(List<Menu> menus) {
        this.menus = menus;
    }
}
