package com.ralvalor.csagent.webui.base.bean;

/**
 * 描述：二级菜单节点信息.
 */
public class MenuUrl extends Node {


}
