package com.ralvalor.csagent.webui.base.bean;

import java.util.List;

/**
 * 描述：一级菜单节点信息，包含其下的url.
 */
public class Menu extends Node {

    private List<MenuUrl> urls;

    public List<MenuUrl> getUrls() {
        return urls;
    }

    public void setUrls(List<MenuUrl> urls) {
        this.urls = urls;
    }
}
