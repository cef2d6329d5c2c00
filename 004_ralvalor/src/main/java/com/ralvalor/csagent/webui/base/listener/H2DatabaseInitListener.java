/*
 * Prepares the embedded H2 database when the web application starts, and does nothing on shutdown.
 */
package com.ralvalor.csagent.webui.base.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 系统启动时检查数据库schema
 */
public class H2DatabaseInitListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        try {
            H2Helper.initDatabase();
        } catch (Exception e) {
            // Wraps any checked failure so that it leaves contextInitialized as an unchecked
            // exception.
            throw new RuntimeException("初始化嵌入式数据库失败！", e);
        }
    }
}
