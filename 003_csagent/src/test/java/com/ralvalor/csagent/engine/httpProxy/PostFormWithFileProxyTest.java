/*
 * Checks that a multipart form with three text fields and one binary file, posted through the
 * local agent used as an HTTP proxy, reaches an embedded Jetty server unchanged. The test first
 * makes a binary file and its MD5. It then registers agent "1" with 45678, the same port the
 * client uses as its proxy, and starts the server on 12345. Next it posts synchronously through
 * HttpClient. The server handler parses the body, compares the fields and the file MD5 and sets
 * serverSuccess. The client sets clientSuccess from the response text. Both flags are instance
 * fields written on other threads and asserted only after the latch opens and cleanup has run.
 */
package com.ralvalor.csagent.engine.httpProxy;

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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.HttpHost;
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

/**
 * 测试代理客户端向服务器提交带文件的表单
 */
public class PostFormWithFileProxyTest {
    /**
     * Shared by every test in the class; it is started once before the tests and stopped once
     * after them, so agents added in a test must be removed there.
     */
    private static CSAgentTools agentTools;

    private File testBinFile;
    /**
     * Computed before the server starts; the handler compares the received file against it, so
     * generateTestBinFile must run before any request is served.
     */
    private String testFileMd5;
    /**
     * Written by the Jetty handler thread, which resets it to false on every request, so only the
     * last handled request decides the result.
     */
    private boolean serverSuccess = false;
    private boolean clientSuccess = false;

    @BeforeClass
    public static void beforeClass() throws Exception {
        agentTools = new CSAgentTools();
        agentTools.startCSAgent();
    }

    @AfterClass
    public static void afterClass(){
        agentTools.stopCSAgent();
    }

    @Test
    public void test1() throws Exception{
        // The cast only works when slf4j is bound to logback; the level is raised to INFO to cut
        // log noise during the transfer.
        Logger root = (Logger)LoggerFactory.getLogger("ROOT");
        root.setLevel(Level.INFO);

        //生成测试文件,用于上传
        generateTestBinFile();

        //计数器,用于知晓何时完成单元测试
        CountDownLatch countDownLatch = new CountDownLatch(1);

        //添加代理
        agentTools.getClientEngine().addAgent(new AgentMeta("1",3,false,45678,false));

        //开始启动测试服务器
        Server jettyServer = startTestServer(countDownLatch);

        // The finally block stops the server, deletes the file and removes the agent even when the
        // client throws.
        try {
            //开始客户端上传
            startTestClient(countDownLatch);

            //等待客户端与服务端完成
            countDownLatch.await();
        } finally {
            //测试完成,停止测试服务器
            jettyServer.stop();

            // Removes only the client-side file; the server writes its copy to a separate temp
            // file.
            testBinFile.delete();

            //移除代理
            agentTools.getClientEngine().removeAgent("1");
        }

        // The latch is counted down only by the client after it reads the response, and execute is
        // synchronous, so the handler has already set serverSuccess before these checks.
        Assert.assertTrue(serverSuccess);
        Assert.assertTrue(clientSuccess);
    }


    /*******************下面是辅助方法*****************************/
    /**
     * 生成二进制文件用以测试上传
     */
    private void generateTestBinFile() throws IOException {
        // The MD5 below is taken from this exact file, and the client uploads the same file later.
        testBinFile = GenerateTestFile.generateBin();

        //生成文件的MD5用于服务器检验
        testFileMd5 =  GenerateTestFile.md5(testBinFile);

        System.out.println("生成测试文件:"+testBinFile.getAbsolutePath());
        System.out.println("测试文件md5:"+testFileMd5);
    }

    /**
     * 启动一个测试用的http客户端,并设置代理
     * @param countDownLatch
     */
    private void startTestClient(CountDownLatch countDownLatch) throws IOException {
        HttpClient httpClient =  HttpClientBuilder.create()
                .setProxy(new HttpHost("127.0.0.1", 45678)).build();
        HttpPost httpUriRequest = new HttpPost("http://127.0.0.1:12345/test/post.do");

        MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
        //由于StringBody采用的是网页默认的字符集,因此这里处理了一下,防止出现乱码
        meBuilder.addPart("a",new StringBody("222中国", ContentType.create(ContentType.DEFAULT_TEXT.getMimeType(), Charsets.UTF_8)));
        // The server expects exactly "hello" for b and "world" for c; any other value leaves
        // serverSuccess false.
        meBuilder.addTextBody("b","hello");
        meBuilder.addTextBody("c", "world");
        // The part is sent as a file item, so the server's isFormField check routes it to the
        // upload branch rather than into params.
        meBuilder.addBinaryBody("file",testBinFile);

        httpUriRequest.setEntity(meBuilder.build());

        HttpResponse httpResponse = httpClient.execute(httpUriRequest);
        String result = EntityUtils.toString(httpResponse.getEntity(), Charsets.UTF_8);
        // The handler writes "success" on every path, even after a failed check, so this flag only
        // shows the round trip through the proxy; the content checks live in serverSuccess.
        if("success".equals(result)){
            clientSuccess = true;
        }
        // Reached only if execute and the body read did not throw; an exception propagates out of
        // test1 before the await.
        countDownLatch.countDown();
    }

    /**
     * 启动一个测试用的http服务,用于测试提交文件
     * @see org.apache.commons.fileupload.servlet.ServletFileUpload
     * @param countDownLatch
     */
    private Server startTestServer(CountDownLatch countDownLatch) throws Exception {
        // Listens on 12345, the port named in the client's target URL.
        Server server = new Server(12345);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
                serverSuccess = false;

                String url = "/test/post.do";
                // A request to any other target is logged and still answered with "success".
                if(target.equals(url)){
                    boolean isMultipart = ServletFileUpload.isMultipartContent(httpServletRequest);
                    if(isMultipart){
                        //Create a factory for disk-based file items
                        try {
                            FileItemFactory factory = new DiskFileItemFactory();
                            // Create a new file upload handler
                            ServletFileUpload upload = new ServletFileUpload(factory);
                            // Jetty's Request is itself an HttpServletRequest, so it is passed
                            // straight to the parser.
                            List<FileItem> items = upload.parseRequest(request);

                            Iterator<FileItem> itr = items.iterator();

                            //表单数据
                            Map<String, String> params = Maps.newHashMap();

                            //上传的文件
                            File uploadFile = File.createTempFile("upload", ".bin");
                            // Every non-form item is written to the same uploadFile; the client
                            // sends exactly one.
                            while (itr.hasNext()) {
                                FileItem item = itr.next();
                                if (item.isFormField()) {
                                    //这是表单数据
                                    String fieldName = item.getFieldName();
                                    // Stored in a HashMap, so if a field name repeats, the later
                                    // value replaces the earlier one.
                                    params.put(fieldName, item.getString());
                                } else {
                                    //这是文件数据,写入指定的文件,这个实现了文件的保存
                                    item.write(uploadFile);

                                    System.out.println("服务器收到上传文件:"+uploadFile.getAbsolutePath());

                                }
                            }
                            // A missing field gives null, and the comparisons below put the
                            // constant first, so null simply fails the check.
                            String a = params.get("a");
                            String b = params.get("b");
                            String c = params.get("c");

                            //判断表单提交数据
                            if("222中国".equals(a) && "hello".equals(b) && "world".equals(c)){
                                //判断文件
                                String md5 = GenerateTestFile.md5(uploadFile);
                                // Only a file that matches byte for byte gives the same MD5 as the
                                // one taken before upload.
                                if(testFileMd5.equals(md5)){
                                    serverSuccess = true;
                                }else{
                                    System.out.println("服务器收到的文件md5与客户端上传的不一致!");
                                }

                                // The received copy is removed only when the JVM exits, and only
                                // in this branch.
                                uploadFile.deleteOnExit();
                            }else{
                                System.out.println(String.format("提交参数与预期不一致!a:%s,b:%s,c:%s" ,a,b,c));
                            }
                        } catch (Exception e) {
                            // A parse or write failure is only printed; serverSuccess stays false
                            // and the response below still says "success".
                            e.printStackTrace();
                        }
                    }else{
                        System.err.println("提交内容不包含文件!");
                    }
                }else{
                    System.err.println("请求地址非"+url);
                }


                //返回响应给客户端
                httpServletResponse.getWriter().write("success");
                httpServletResponse.getWriter().flush();
            }
        });
        // start binds the port before returning, so the client cannot connect too early.
        server.start();

        return server;
    }

}
