package com.ralvalor.csagent.webui.base.listener;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 系统启动时确定工作目录(csHome)，必须是web.xml中的第一个listener。
 * csHome 取自系统属性 csHome，其次是web.xml的context-param csHome，都没有时为 用户目录/csagent；
 * 取其绝对路径，目录不存在则创建。
 */
public class SystemPropertyInitListener implements ServletContextListener {

    public static final String CS_HOME = "csHome";

    private static final Logger logger = LoggerFactory.getLogger(SystemPropertyInitListener.class);

    private static volatile String csHome;

    /**
     * Outside a web application (no listener has run) only the system property is read.
     */
    public static String getCsHome() {
        if (csHome == null) {
            setCsHome(System.getProperty(CS_HOME));
        }
        return csHome;
    }

    private static void setCsHome(String home) {
        File dir = StringUtils.hasText(home) ? new File(home) : new File(System.getProperty("user.home"), "csagent");
        dir.mkdirs();
        csHome = dir.getAbsolutePath();
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        String home = System.getProperty(CS_HOME);
        if (!StringUtils.hasText(home)) {
            home = servletContextEvent.getServletContext().getInitParameter(CS_HOME);
        }
        setCsHome(home);
        logger.info("csHome : {}", csHome);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    }
}
