/*
 * Interceptor that gates every request on a needSetup flag kept in the servlet context. While
 * setup is pending, any path other than /setup.do is redirected there. Once setup is done,
 * /setup.do itself answers 404.
 */
package com.ralvalor.csagent.webui.base.action;

import com.ralvalor.csagent.webui.base.manager.AppPropManager;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SetupInterceptor extends HandlerInterceptorAdapter {

    @Resource
    private AppPropManager appPropManager;

    public static final Logger LOGGER = LoggerFactory.getLogger(SetupInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        boolean needSetup = false;

        // The flag is read on each request. If the attribute is absent, needSetup stays false and
        // the system counts as already set up.
        Object attribute = request.getSession().getServletContext().getAttribute("needSetup");
        if (attribute != null) {
            needSetup = (Boolean) attribute;
        }

        // setup为系统引导方式。当访问setup地址时，判断是否已引导完毕，未引导完毕则通过请求，否则返回404
        if ("/setup.do".equals(request.getServletPath())) {
            if (!needSetup) {
                LOGGER.warn("Setup guide is over !");
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return false;
            }
            return true;
        }

        // 其他访问时，判断是否进行过引导设置，如果没引导则分发至引导页面，否则通过请求
        LOGGER.debug("检查系统参数是否正常");
        if (needSetup) {
            LOGGER.info("系统参数未设置或未加载成功,进入setup环节");
            // The redirect keeps the context path prefix. Returning false stops the handler, so
            // only the redirect is sent.
            response.sendRedirect(request.getContextPath() + "/setup.do");
            return false;
        }
        return true;
    }
}
