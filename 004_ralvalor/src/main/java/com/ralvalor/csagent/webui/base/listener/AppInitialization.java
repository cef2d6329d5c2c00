/*
 * Acts as the application's startup and shutdown hook inside a servlet container. init takes
 * AppPropManager and CSAgentServer from the Spring context published by the servlet named "mvc"
 * and loads configuration. It then either starts the agent server, or flags the servlet context
 * for first-time setup and tries to open the setup page in a desktop browser. destroy stops the
 * server only if init obtained it, and the setup URL's port comes from the Tomcat HTTP/1.1
 * connector found through JMX.
 */
package com.ralvalor.csagent.webui.base.listener;

import com.ralvalor.csagent.webui.base.manager.AppPropManager;

import java.awt.Desktop;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;

public class AppInitialization extends HttpServlet {
    /**
     * servlet环境中未完成配置标识
     */
    public static final String NEED_SETUP = "needSetup";
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private CSAgentServer csAgentServer;

    @Override
    public void destroy() {
        if (csAgentServer != null) {
            try {
                csAgentServer.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.destroy();
    }

    // !servlet初始化, 这里是应用的入口.
    @Override
    public void init() throws ServletException {
        super.init();

        // This is null until the servlet named "mvc" has initialized and published its context, so
        // this servlet must start after it; otherwise the getBean call below fails.
        final WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(getServletContext(),
                FrameworkServlet.SERVLET_CONTEXT_PREFIX + "mvc");

        // !必须首先初始化.
        final AppPropManager propManager = wac.getBean(AppPropManager.class);
        // A config load failure aborts this servlet's init, while failures in the startup block
        // below are only logged and leave the application running without the agent server.
        try {
            propManager.initConfigItem();
        } catch (Exception e) {
            throw new ServletException("init app property config file error", e);
        }

        // !根据配置项决定是否启动CSAgent
        try {
            if (propManager.isSystemConfigReady()) {
                csAgentServer = wac.getBean(CSAgentServer.class);
                csAgentServer.startup();
            } else {
                // Marks the servlet context as awaiting setup; csAgentServer stays null, so
                // destroy skips shutdown.
                getServletContext().setAttribute(NEED_SETUP, true);
                String setupUrl = getServletContext().getContextPath() + "/setup.do";
                logger.info("配置信息不可用,暂不启动CSAgentServer,进入引导用户配置模式,配置地址:{}", setupUrl);
                tryBrowseSetup(setupUrl);
            }
        } catch (Exception e) {
            logger.warn("CSAgent Start Failure !!!!!!", e);
        }

        logger.info("############# application init over ############");
    }

    private void tryBrowseSetup(String setupUrl) {
        try {
            int tomcatConnectorPort = getTomcatConnectorPort();
            if (tomcatConnectorPort > 0 && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI("http://localhost:" + tomcatConnectorPort + setupUrl));
            }
        } catch (Exception e) {
            logger.warn("try browse Setup failure ! " + e.getMessage());
        }
    }

    /**
     * Returns the port key of the first MBean name whose type is Connector and whose protocol
     * attribute is HTTP/1.1, or 0 when none matches. Set iteration order decides which one is used
     * when several match, and a name without a port key makes parseInt throw, which tryBrowseSetup
     * catches.
     */
    int getTomcatConnectorPort() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Set<ObjectName> objs = mbs.queryNames(new ObjectName("*:type=Connector,*"),
                    Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
            Iterator<ObjectName> objectNameIterator = objs.iterator();
            if (objectNameIterator.hasNext()) {
                ObjectName obj = objectNameIterator.next();
                String port = obj.getKeyProperty("port");
                return Integer.parseInt(port);
            } else {
                return 0;
            }
        } catch (MalformedObjectNameException e) {
            logger.warn("try acquire tomcat connector local port failure ! " + e.getMessage());
            return 0;
        }
    }

}
