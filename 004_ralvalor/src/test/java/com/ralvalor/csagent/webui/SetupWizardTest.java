package com.ralvalor.csagent.webui;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.webui.base.listener.AppInitialization;

import java.io.File;
import java.net.ServerSocket;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.FrameworkServlet;

public class SetupWizardTest extends WebTestSupport {

    private static final String OK = "\"code\":1";

    @Test
    public void ftpSimplexWizardWritesConfigAndStartsEngine() throws Exception {
        // web.xml's AppInitialization on an empty csHome: setup needed
        ServletContext servletContext = wac.getServletContext();
        servletContext.setAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "mvc", wac);
        new AppInitialization().init(new MockServletConfig(servletContext));

        mvc.perform(setupGet()).andExpect(view().name("/setup/type"));
        mvc.perform(setupGet().param("step", "finish")).andExpect(view().name("/setup/type"));
        mvc.perform(setupPost("type").param("communication_type", "1"))
                .andExpect(content().string(containsString(OK)));
        mvc.perform(setupGet().param("step", "base")).andExpect(view().name("/setup/ftpSimplex"));

        int localPort = freePort();
        mvc.perform(ftpStep(localPort, ""))
                .andExpect(content().string(containsString("\"code\":0")));
        mvc.perform(ftpStep(localPort, "a")).andExpect(content().string(containsString(OK)));
        mvc.perform(setupPost("prs").param("integrate_prs_enable", "0"))
                .andExpect(content().string(containsString(OK)));
        mvc.perform(setupPost("over")).andExpect(content().string(containsString(OK)));

        String xml = Files.toString(new File(CS_HOME, "conf/csagent.xml"), Charsets.UTF_8);
        assertThat(xml, containsString("\">" + localPort + "</item>"));
        assertTrue(new File(CS_HOME, "setupOver").exists());
        assertNull(servletContext.getAttribute(AppInitialization.NEED_SETUP));
        CSEngine engine = wac.getBean(CSEngine.class);
        assertTrue(engine.isRunning());
        assertEquals(SwapConfig.COMMUNICATION_TYPE_FTP_SIMPLEX, engine.getSwapConfig().getCommunicationType());
        assertEquals(localPort, engine.getSwapConfig().getLocalPort());

        mvc.perform(setupGet()).andExpect(status().isNotFound());
    }

    /** network location 2 (接入网): the ftp step must not take it for the communication type */
    private MockHttpServletRequestBuilder ftpStep(int localPort, String destUsername) throws Exception {
        return setupPost("ftpSimplex").param("check", "false")
                .param("network_location", "2")
                .param("network_dest_host", "127.0.0.1").param("network_dest_port", String.valueOf(freePort()))
                .param("network_dest_username", destUsername).param("network_dest_password", "pa")
                .param("network_local_port", String.valueOf(localPort))
                .param("network_local_username", "b").param("network_local_password", "pb");
    }

    /** the servlet path is what SetupInterceptor and the security chain look at */
    private static MockHttpServletRequestBuilder setupGet() {
        return get("/setup.do").servletPath("/setup.do");
    }

    private static MockHttpServletRequestBuilder setupPost(String step) {
        return post("/setup.do").servletPath("/setup.do").param("step", step);
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
