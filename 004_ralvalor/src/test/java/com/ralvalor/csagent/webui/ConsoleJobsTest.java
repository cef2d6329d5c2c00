package com.ralvalor.csagent.webui;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralvalor.common.util.FreeworkDateEditor;
import com.ralvalor.common.util.JsonUtils;
import com.ralvalor.common.util.page.Pagination;
import com.ralvalor.csagent.engine.CSEngine;
import com.ralvalor.csagent.webui.base.bean.AgentInfoBean;
import com.ralvalor.csagent.webui.base.entity.AgentParam;
import com.ralvalor.csagent.webui.base.listener.CSAgentServer;
import com.ralvalor.csagent.webui.base.manager.AgentManager;
import com.ralvalor.csagent.webui.base.manager.AppPropManager;
import com.ralvalor.csagent.webui.functions.setup.bean.SetupBean;
import com.ralvalor.csagent.webui.functions.system.action.ConfigAction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

/**
 * The console's jobs through its controllers and managers, as the Spring context joins them, on a
 * started engine (http duplex server, nobody on the other side; agents route locally).
 */
public class ConsoleJobsTest extends WebTestSupport {

    private static int echoPort;
    private MockHttpSession admin;

    @Before
    public void startConsole() throws Exception {
        if (echoPort == 0) {
            echoPort = echoServer();
            AppPropManager props = wac.getBean(AppPropManager.class);
            props.initConfigItem();
            SetupBean setup = new SetupBean();
            setup.setNetwork_location(1);
            setup.setNetwork_channel_direction(1);
            setup.setNetwork_dest_host("127.0.0.1");
            setup.setNetwork_dest_port(freePort());
            props.updateSystemConfig(setup);
            wac.getBean(CSAgentServer.class).startup();
        }
        admin = login("superadmin", "admin");
    }

    @Test
    public void agentsAddUpdateStartStopDelete() throws Exception {
        String id = addTcpAgent("crud");
        int port = freePort();
        assertEquals("目标地址不能为空", call(admin, "/agent/updateOne.do", "agentId", id, "agentType", "1",
                "agentPort", "" + port, "routeLocal", "1", "note", "x").get("msg").asText());
        ok(call(admin, "/agent/updateOne.do", "agentId", id, "agentType", "1", "agentPort", "" + port,
                "destHost", "127.0.0.1", "destPort", "" + echoPort, "routeLocal", "1", "note", "crud2"));
        assertEquals("stop", agent(id).get("activeState").asText());
        ok(call(admin, "/agent/startOne.do", "agentId", id));
        assertEquals("start", agent(id).get("activeState").asText());
        assertEquals("ping", roundTrip(port));
        assertEquals("删除前请先停止该代理服务!", call(admin, "/agent/deleteOne.do", "agentId", id).get("msg").asText());
        ok(call(admin, "/agent/stopOne.do", "agentId", id));
        assertNull(roundTrip(port));
        ok(call(admin, "/agent/deleteOne.do", "agentId", id));
        assertTrue(agent(id).isNull());
    }

    @Test
    public void ipFilterRefusesListedOrUnlistedIp() throws Exception {
        String id = addTcpAgent("ip");
        int port = agent(id).get("agentPort").asInt();
        ok(call(admin, "/agent/startOne.do", "agentId", id));
        ok(call(admin, "/agent/setIpFilter.do", "agentId", id, "strategy", "1"));
        ok(call(admin, "/agent/addIpFilter.do", "agentId", id, "type", "1", "ip", "127.0.0.1", "note", "me"));
        assertNull(roundTrip(port));
        ok(call(admin, "/agent/deleteIpFilter.do", "agentId", id, "type", "1", "ip", "127.0.0.1"));
        assertEquals("ping", roundTrip(port));
        ok(call(admin, "/agent/setIpFilter.do", "agentId", id, "strategy", "2"));
        assertNull(roundTrip(port));
        assertEquals("修改前请先停止该代理服务!", call(admin, "/agent/disableHttpProtocol.do", "agentId", id,
                "disableHttpProtocol", "false").get("msg").asText());
    }

    @Test
    public void configExportThenImportUpdatesAndAdds() throws Exception {
        String id = addTcpAgent("export");
        String exported = mvc.perform(post("/system/config/exportConfigFile.do").session(admin)).andReturn()
                .getResponse().getContentAsString();
        assertThat(exported, containsString(id));
        String imported = exported.replace("\"export\"", "\"imported\"")
                .replace("{\"version\":\"V1\",\"agentList\":[", "{\"version\":\"V1\",\"agentList\":[{\"id\":\"new-one\",\"agentType\":3,"
                        + "\"agentPort\":" + freePort() + ",\"routeLocal\":1,\"note\":\"added\"},");
        assertEquals("a.cson", upload("a.cson", imported).get("data").asText());
        assertEquals("imported", agent(id).get("note").asText());
        assertEquals("added", agent("new-one").get("note").asText());
        assertEquals("导入文件格式不对,请导入.cson文件", upload("a.txt", imported).get("msg").asText());
    }

    @Test
    public void agentPageHoldsOnePageAndTheTotal() throws Exception {
        addTcpAgent("paged");
        addTcpAgent("paged");
        AgentParam noNote = new AgentParam(); // as an import or a PRS resource may store it
        noNote.setAgentType(3);
        noNote.setAgentPort(freePort());
        noNote.setRouteLocal(1);
        AgentManager agents = wac.getBean(AgentManager.class);
        agents.addAgentParam(noNote);
        AgentInfoBean query = new AgentInfoBean();
        query.setNote("paged");
        Pagination<AgentInfoBean> page = agents.getAgentInfoPage(query, 1, 2);
        assertEquals(2, page.getTotalCount());
        assertEquals(1, page.getList().size());
    }

    @Test
    public void infoShowsBaseAndRunItems() throws Exception {
        String info = call(admin, "/system/info/show.do").toString();
        assertThat(info, containsString(CS_HOME.getAbsolutePath()));
        assertThat(info, containsString("\"type\":\"run\""));
    }

    @Test
    public void userLogsSearchAndClean() throws Exception {
        call(admin, "/agent/addIpFilter.do", "agentId", "nobody", "type", "1", "ip", "127.0.0.1", "note", "n");
        String today = FreeworkDateEditor.formatYYYYMMDDHHMMSS(new Date()).substring(0, 10);
        JsonNode page = null;
        for (int i = 0; i < 50 && (page == null || page.get("totalCount").asInt() == 0); i++, Thread.sleep(100)) {
            page = call(admin, "/system/logsUser/searchLogs.do", "userName", "superadmin", "result", "true",
                    "args", "nobody", "searchStartTime", today, "searchEndTime", today, "pageSize", "1");
        }
        assertEquals(1, page.get("totalCount").asInt());
        assertThat(page.get("list").get(0).get("logsType").asText(), containsString("AgentManager.addIpToFilter"));
        assertTrue(page.get("list").get(0).get("useTime").isNumber());
        assertEquals(0, call(admin, "/system/logsUser/searchLogs.do", "args", "nobody", "searchStartTime", "2000-01-01",
                "searchEndTime", "2000-01-02").get("totalCount").asInt());
        assertTrue(call(admin, "/system/logsUser/cleanLogs.do", "searchStartTime", today, "searchEndTime", today).asBoolean());
        assertEquals(0, call(admin, "/system/logsUser/searchLogs.do", "args", "nobody").get("totalCount").asInt());
    }

    @Test
    public void rebootStopsThenStartsAgentsAgain() throws Exception {
        String id = addTcpAgent("reboot");
        int port = agent(id).get("agentPort").asInt();
        ok(call(admin, "/agent/startOne.do", "agentId", id));
        assertTrue(call(admin, "/system/reboot/stopAgentServer.do").asBoolean());
        assertFalse(wac.getBean(CSEngine.class).isRunning());
        assertNull(roundTrip(port));
        assertTrue(call(admin, "/system/reboot/startAgentServer.do").asBoolean());
        assertEquals("ping", roundTrip(port));
    }

    @Test
    public void usersAddGrantAndDelete() throws Exception {
        assertEquals("success", text(admin, "/system/user/addOrEditUser.do", "name", "u1", "password", "p1", "status", "1"));
        assertEquals("doubleName", text(admin, "/system/user/addOrEditUser.do", "name", "u1", "password", "p2", "status", "1"));
        String userId = call(admin, "/system/user/loadMore.do", "name", "u1", "pageSize", "10", "pageNo", "1")
                .get("list").get(0).get("id").asText();
        try { // the name salts the stored hash: a new name needs the password
            text(admin, "/system/user/addOrEditUser.do", "id", userId, "name", "u1b", "password", "", "status", "1");
            fail("renamed without a password");
        } catch (NestedServletException expected) {
        }
        // 系统管理 > 系统信息 only
        assertEquals("true", text(admin, "/system/user/saveUserAuthority.do", "userId", userId, "ids[]", "2", "ids[]", "2.2", "ids[]", "2.2.1"));
        MockHttpSession u1 = login("u1", "p1");
        MvcResult page = mvc.perform(request("/system/info/index.do").session(u1)).andExpect(status().isOk()).andReturn();
        assertEquals(1, ((List<?>) page.getModelAndView().getModel().get("navList")).size());
        assertEquals(1, ((List<?>) page.getModelAndView().getModel().get("menuList")).size());
        mvc.perform(request("/system/user/getUserList.do").session(u1)).andExpect(status().isForbidden());
        assertEquals("false", text(u1, "/system/user/delUser.do", "id", userId));
        assertEquals("true", text(admin, "/system/user/delUser.do", "id", userId));
    }

    private String addTcpAgent(String note) throws Exception {
        ok(call(admin, "/agent/addOne.do", "agentType", "1", "agentPort", "" + freePort(), "destHost", "127.0.0.1",
                "destPort", "" + echoPort, "routeLocal", "1", "note", note));
        for (JsonNode one : call(admin, "/agent/showAll.do").get("data")) {
            if (note.equals(one.get("note").asText())) {
                return one.get("id").asText();
            }
        }
        throw new AssertionError(note);
    }

    private JsonNode agent(String id) throws Exception {
        return call(admin, "/agent/showOne.do", "agentId", id).get("data");
    }

    private static void ok(JsonNode result) {
        assertEquals(result.toString(), 1, result.get("code").asInt());
    }

    /** to the action itself: its content type ends "charset=utf-8;", which only a real container takes */
    private JsonNode upload(String name, String content) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse() {
            @Override
            public PrintWriter getWriter() throws UnsupportedEncodingException {
                setCharacterEncoding("UTF-8");
                return super.getWriter();
            }
        };
        wac.getBean(ConfigAction.class).uploadConfigFile(
                new MockMultipartFile("configFile", name, null, content.getBytes("UTF-8")), response);
        return JsonUtils.mapper.readTree(response.getContentAsByteArray());
    }

    private JsonNode call(MockHttpSession session, String path, String... params) throws Exception {
        return JsonUtils.mapper.readTree(text(session, path, params));
    }

    private String text(MockHttpSession session, String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = request(path).session(session);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /** the servlet path is what the security chain looks at */
    private static MockHttpServletRequestBuilder request(String path) {
        return post(path).servletPath(path);
    }

    private MockHttpSession login(String name, String password) throws Exception {
        return (MockHttpSession) mvc.perform(request("/j_spring_security_check").param("j_username", name)
                .param("j_password", password)).andReturn().getRequest().getSession();
    }

    /** "ping" sent through the agent on port comes back, or null when the connection is refused or closed */
    private static String roundTrip(int port) {
        try {
            Socket socket = new Socket("127.0.0.1", port);
            try {
                socket.setSoTimeout(5000);
                new PrintWriter(socket.getOutputStream(), true).println("ping");
                return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** answers each connection's first line with that line */
    private static int echoServer() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        socket.setSoTimeout(5000);
                        new PrintWriter(socket.getOutputStream(), true)
                                .println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                        socket.close();
                    } catch (Exception e) {
                        // next connection
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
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
