package com.ralvalor.csIntegrate.prs.util;

import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class PrsUtils {

    public static final int FAILURE = 0;
    public static final int SUCCESS = 1;

    /**
     * Produces "SimpleName:message", for example "IOException:null" when the exception has no
     * message.
     */
    public static String getErrMsg(Exception e) {
        return e.getClass().getSimpleName() + ":" + e.getMessage();
    }


    /**
     * 动态注册一个控制器
     *
     * @param applicationContext spring容器
     * @param actionClass        控制器
     */
    public static void registerController(ApplicationContext applicationContext, Class<?> actionClass) {
        // 获取处理器 bean，spring mvc 在单例容器中注册这么一个bean
        RequestMappingHandlerMapping handlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
        // 获取 detectHandlerMethods() 的method对象，detectHandlerMethods() 的作用就是完成 @RequestMapping 的注册工作
        Method detectHandlerMethods = ReflectionUtils.findMethod(RequestMappingHandlerMapping.class, "detectHandlerMethods", Object.class);
        // detectHandlerMethods is not public, so access has to be opened before it can be invoked
        // reflectively.
        detectHandlerMethods.setAccessible(true);
        // The controller must already be a bean in this context, otherwise getBean throws.
        Object manageAction = applicationContext.getBean(actionClass);
        // 动态注册 Controller; 通过反射把控制器里面所有带 @RequestMapping 注解的方法注册成url
        ReflectionUtils.invokeMethod(detectHandlerMethods, handlerMapping, manageAction);
    }
}
