package com.ralvalor.csagent.webui.base.manager;

/**
 * app_prop的key常量分类
 *
 * 分类划分:
 * 	1.必要的点:即集成PRS或者其他应用时,必须确定的配置项;
 * 	2.可选的应用实现点:与 1 相反,如运行参数等;
 * 
 */
public enum AppPropType {
	/**
	 * Each AppPropConst carries exactly one of these as its group.
	 */
	app_base,			//集成其他应用时,必须确定的配置项
	app_optional, 		//可选实现点
	prs_base,			//与集成PRS时相关且必须的配置项
	prs_frontend,		//与集成PRS时相关的,前置机配置点
	prs_backend,		//与集成PRS时相关的,应用后台配置点
}
