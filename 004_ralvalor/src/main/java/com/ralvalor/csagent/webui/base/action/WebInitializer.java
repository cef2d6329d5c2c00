package com.ralvalor.csagent.webui.base.action;

import com.ralvalor.common.util.FreeworkDateEditor;

import java.util.Date;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.WebRequest;

/**
 * @category 初始化操作
 * 
 */
@ControllerAdvice
public class WebInitializer {
	
	/**
	 * @description 初始化数据绑定
	 * @param binder
	 * @param webRequest
	 */
	@InitBinder
	public void initBinder(WebDataBinder binder, WebRequest webRequest) {
		// 转换日期
		binder.registerCustomEditor(Date.class, new FreeworkDateEditor());
	}
}
