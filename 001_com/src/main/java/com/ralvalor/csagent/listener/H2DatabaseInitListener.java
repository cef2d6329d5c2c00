/*
 * Initializes the database through H2Helper when the web context starts. A failure becomes a
 * RuntimeException, which aborts startup. Context destruction does nothing.
 */
package com.ralvalor.csagent.listener;

import com.ralvalor.csagent.util.H2Helper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class H2DatabaseInitListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {

        try {
            H2Helper.initDatabase();
        } catch (Exception e) {
            throw new RuntimeException("初始化嵌入式数据库失败！", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

    }
}
