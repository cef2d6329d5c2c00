/*
 * Holds shared helpers: result-code constants, a short error text, and registration of a bean's
 * request mappings with Spring MVC at runtime.
 */
package com.ralvalor.csagent.webui.functions.prs;

import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class PrsUtils {
	public static final int FAILURE = 0;
	public static final int SUCCESS = 1;

	public static String getErrMsg(Exception e) {
		// Joins the simple class name and the message, e.g. "IllegalStateException:bad port"; a
		// null message appears as "null".
		return e.getClass().getSimpleName() + ":" + e.getMessage();
	}

	public static void registerController(ApplicationContext applicationContext, Class<?> actionClass) {
		RequestMappingHandlerMapping handlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		// detectHandlerMethods is protected in Spring's handler mapping. It is looked up
		// reflectively and opened with setAccessible before being invoked with the context's bean
		// of actionClass.
		Method detectHandlerMethods = ReflectionUtils.findMethod(RequestMappingHandlerMapping.class, "detectHandlerMethods", new Class[]{Object.class});
		detectHandlerMethods.setAccessible(true);
		Object manageAction = applicationContext.getBean(actionClass);
		ReflectionUtils.invokeMethod(detectHandlerMethods, handlerMapping, new Object[]{manageAction});
	}
}
