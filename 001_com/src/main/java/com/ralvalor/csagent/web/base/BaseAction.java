/*
 * Base for controllers: each subclass gets a logger named after its runtime class, plus shared
 * result constants.
 */
package com.ralvalor.csagent.web.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAction {

	/** 日志 **/
	protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**页面成功返回值**/
    public static final String SUCCESS="success";

    /**页面错误返回值**/
    public static final String ERROR="ERROR";
}
