/*
 * Checks that a multipart form post with a file survives forwarding through the agent. A Jetty
 * server on port 12345 plays the target, and an agent is registered at run time so that a post to
 * port 45678 under /hehe should reach that server under /test. The client sends three text fields
 * and a generated binary file. The server's handler compares the fields with fixed values and the
 * file's MD5 with the client's. Both sides record their outcome in instance flags, and the test
 * asserts both after the exchange.
 */
package com.ralvalor.csagent.engine.urlForward;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.ralvalor.csagent.engine.AgentMeta;
import com.ralvalor.csagent.engine.utils.CSAgentTools;
import com.ralvalor.csagent.engine.utils.GenerateTestFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class PostFormWithFileTest {

    /**
     * Set only by the Jetty handler, and only when the fields and file MD5 match; each handled
     * request first resets it, so the last request decides.
     */
    private boolean serverSuccess = false;
    /**
     * Set when the forwarded reply body equals "success"; because the handler always writes that
     * word, this proves the round trip, not the content.
     */
    private boolean clientSuccess = false;
    private File testBinFile;
    /**
     * MD5 of the generated file, computed before the server starts so the handler can compare
     * uploads with it.
     */
    private String testFileMd5;

    /**
     * Shared by every test in the class: one agent runs from beforeClass until afterClass.
     */
    private static CSAgentTools agentTools;
    @BeforeClass
    public static void beforeClass() throws Exception{
        Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }
    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception{
        Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        generateTestBinFile();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Registered with id "1" for this test only and removed by that id in the finally block;
        // the ports and paths here must agree with the client URL and the server's port and
        // target.
        agentTools.getClientEngine().addAgent(new AgentMeta("1",2,false,45678,"/hehe","http://127.0.0.1",12345,"/test",false));
        Server jettyServer = startTestServer(countDownLatch);
        try {
            startTestClient(countDownLatch);
            // The client call is synchronous and counts down before returning, so this wait
            // normally ends at once; the one-minute bound only caps a hang.
            countDownLatch.await(1,TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            jettyServer.stop();
            testBinFile.delete();
            agentTools.getClientEngine().removeAgent("1");
        }
        // Asserted only after cleanup, so a failure still leaves no server or agent behind.
        Assert.assertTrue(this.serverSuccess);
        Assert.assertTrue(this.clientSuccess);

    }

    private void generateTestBinFile() throws IOException {
        this.testBinFile = GenerateTestFile.generateBin();
        this.testFileMd5 = GenerateTestFile.md5(testBinFile);
        System.out.println("生成测试文件:" + this.testBinFile.getAbsolutePath());
        System.out.println("测试文件md5:" + this.testFileMd5);
    }

    /**
     * Sends the post straight to the agent's port; the outcome is recorded in clientSuccess rather
     * than returned.
     */
    private void startTestClient(CountDownLatch countDownLatch) throws IOException {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost httpUriRequest = new HttpPost("http://127.0.0.1:45678/hehe/post.do");
        MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
        // Field "a" has non-ASCII text and an explicit UTF-8 content type, so the server's exact
        // match also checks that the charset survives forwarding.
        meBuilder.addPart("a",new StringBody("222中国",ContentType.create(ContentType.DEFAULT_TEXT.getMimeType(), Charsets.UTF_8)));
        meBuilder.addTextBody("b","hello");
        meBuilder.addTextBody("c","world");
        // The part is named "file"; the server does not check this name and treats any non-form
        // part as the upload.
        meBuilder.addBinaryBody("file",this.testBinFile);
        httpUriRequest.setEntity(meBuilder.build());
        HttpResponse httpResponse = httpClient.execute(httpUriRequest);
        String result = EntityUtils.toString(httpResponse.getEntity(), Charsets.UTF_8);
        if("success".equals(result)){
            this.clientSuccess = true;
        }
        // Counted down even when the reply is not "success"; an exception from execute skips it,
        // and test1 then relies on its finally block.
        countDownLatch.countDown();
    }

    /**
     * Starts Jetty on the target port with a handler that checks the forwarded request; the caller
     * owns the returned server and must stop it.
     */
    private Server startTestServer(CountDownLatch countDownLatch) throws Exception{
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                serverSuccess = false;
                String url = "/test/post.do";
                if(target.equals(url)){
                    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
                    if(isMultipart){
                        try {
                            FileItemFactory factory = new DiskFileItemFactory();
                            ServletFileUpload upload = new ServletFileUpload(factory);
                            // The multipart body is parsed from the Jetty request, so it is read
                            // once here and not through the servlet parameter API.
                            List<FileItem> items = upload.parseRequest(baseRequest);
                            Iterator<FileItem> itr = items.iterator();
                            Map<String, String> params = Maps.newHashMap();
                            // One temp file takes every non-form part; with several file parts
                            // each write would replace the last, and this test sends just one.
                            File uploadFile = File.createTempFile("upload",".bin");
                            while (itr.hasNext()) {
                                FileItem item = itr.next();
                                if(item.isFormField()){
                                    String fieldName = item.getFieldName();
                                    params.put(fieldName,item.getString());
                                }else {
                                    item.write(uploadFile);
                                    System.out.println("服务器收到上传文件:" + uploadFile.getAbsolutePath());
                                }
                            }

                            String a = params.get("a");
                            String b = params.get("b");
                            String c = params.get("c");
                            // All three fields must match exactly; a missing field yields null and
                            // fails the check, leaving serverSuccess false.
                            if("222中国".equals(a) && "hello".equals(b) && "world".equals(c)){
                                String md5 = GenerateTestFile.md5(uploadFile);
                                if(testFileMd5.equals(md5)){
                                    serverSuccess = true;
                                }else {
                                    System.out.println("服务器收到的文件md5与客户端上传的不一致!");
                                }
                                // Deletion is only scheduled on this branch; when the fields do
                                // not match, the temp file is left in place.
                                uploadFile.deleteOnExit();
                            }else {
                                System.out.println(String.format("提交参数与预期不一致!a:%s,b:%s,c:%s",a,b,c));
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }else {
                        System.err.println("提交内容不包含文件!");
                    }
                }else{
                    System.err.println("请求地址非"+url);
                }
                // The reply is always "success", even after a failed check or a parse exception,
                // so the client flag cannot show server-side failures.
                response.getWriter().write("success");
                response.getWriter().flush();
            }
        });
        server.start();
        return server;
    }
}
