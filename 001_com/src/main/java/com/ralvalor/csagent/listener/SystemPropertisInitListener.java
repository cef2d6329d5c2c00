/*
 * Bridges the servlet lifecycle to the agent. On context start, it takes the applicationProperties
 * bean from the Spring web context, adds the webapp's real root path as rootPath, and passes the
 * properties to SystemPropertisConfig. It then starts CSAgentServer. On context end, it shuts that
 * server down.
 */
package com.ralvalor.csagent.listener;

import com.ralvalor.csagent.agentServer.SystemPropertisConfig;

import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SystemPropertisInitListener implements ServletContextListener {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private CSAgentServer csAgentServer;

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// Stays null if the bean lookup failed during startup, so shutdown is skipped then.
		if (csAgentServer != null) {
			try {
				csAgentServer.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
		Properties properties = wac.getBean("applicationProperties", Properties.class);
		String rootPath = event.getServletContext().getRealPath("");
		properties.setProperty("rootPath", rootPath);

		// Must come before startup, whose initProperties reads its timeout values from
		// SystemPropertisConfig.
		SystemPropertisConfig.setProperties(properties);
		try {
			csAgentServer = wac.getBean(CSAgentServer.class);
			csAgentServer.startup();
			logger.info("CSAgent服务器启动成功!!!!!!");
		} catch (Exception e) {
			logger.error("启动失败!", e);
			// Rethrown so the servlet container sees the context as failed to start.
			throw new RuntimeException(e);
		}
	}
}
