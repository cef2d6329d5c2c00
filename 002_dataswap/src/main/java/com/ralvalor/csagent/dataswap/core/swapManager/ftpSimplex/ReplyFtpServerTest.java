/*
 * Standalone peer for trying the swap manager by hand: an FTP server receives files and answers
 * each heartbeat request with a response uploaded by an FTP client to the other side. start
 * launches a send loop, optional periodic heartbeat requests and the server, all configured by
 * system properties. Each received file is held for a random 0 to 14 seconds before it is handled.
 * The send loop uploads everything queued as one TransferBean per file and, on failure, requeues
 * the batch and reconnects after 10 seconds.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.comm.TransferUtils;
import com.ralvalor.csagent.dataswap.comm.bean.Heartbeat;
import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpClient.FtpTool;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer.FtpReceiver;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina.FtpServerMina;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyFtpServerTest {
    public static final Logger LOGGER = LoggerFactory.getLogger(ReplyFtpServerTest.class);
    private ScheduledExecutorService executorService;

    public static void main(String[] args) {

        ReplyFtpServerTest serverTest = new ReplyFtpServerTest();

        serverTest.start();

    }

    /**
     * Port and account of this side's FTP server, which the other side uploads to.
     */
    int port = Integer.parseInt(System.getProperty("port", "6021"));
    String username = System.getProperty("user", "ftpuser");
    String password = System.getProperty("pass", "PASSWORD_PLACEHOLDER");


    /**
     * Address and account of the other side's FTP server, used by the upload client.
     */
    private final String clientHost = System.getProperty("clientHost", "127.0.0.1");
    private final int clientPort = Integer.parseInt(System.getProperty("clientPort", "5021"));
    private final String clientUser = System.getProperty("clientUser", "ftpuser");
    private final String clientPass = System.getProperty("clientPass", "PASSWORD_PLACEHOLDER");
    /**
     * When false this peer sends no requests of its own and only answers.
     */
    private final boolean needSend = Boolean.parseBoolean(System.getProperty("needSend", "true"));


    FtpTool tool = new FtpTool(clientHost, clientPort, clientUser, clientPass);
    FtpServerMina ftpServer = new FtpServerMina();
    /**
     * Unbounded queue filled by the heartbeat task and the receive callback and drained by the
     * send loop.
     */
    private LinkedBlockingQueue<Serializable> sendQueue = new LinkedBlockingQueue<Serializable>();

    /**
     * Names start with the IdSequence prefix, so the receiving swap manager does not ignore them.
     */
    private IdSequence idSequence = new IdSequence();

    private void start() {
        // The send loop holds one pool thread for good; uploads and heartbeats use the rest.
        executorService = Executors.newScheduledThreadPool(8);
        executorService.submit(getSendLoop());


        if (needSend) {
            // First request after 10 seconds, then 10 seconds after each previous run.
            executorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sendQueue.add(Heartbeat.REQ);
                }
            }, 10, 10, TimeUnit.SECONDS);
        }


        try {
            ftpServer.start(port, new FtpReceiver() {
                @Override
                public void onFileReceive(String name, byte[] data) {

                    // nextInt's bound is exclusive, so the delay is 0 to 14 seconds; it holds up
                    // the callback thread before anything is read.
                    int timeout = new Random().nextInt(15);
                    System.out.println("will sleep " + timeout);
                    try {
                        TimeUnit.SECONDS.sleep(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    LOGGER.info("receive file : " + name + " , length : " + data.length);

                    // Same name rule as the swap manager: files without the prefix are dropped.
                    if (!name.startsWith(IdSequence.PREFIX)) {
                        return;
                    }

                    // Answer every heartbeat request with a response
                    TransferBean bean = TransferUtils.deserialize(data, TransferBean.class);
                    if (bean == null) {
                        return;
                    }
                    int size = bean.getDataList().size();
                    if (size > 0) {
                        // Only requests are answered; responses and other objects are ignored.
                        for (Serializable one : bean.getDataList()) {
                            if (one instanceof Heartbeat) {
                                if (((Heartbeat) one).getType() == Heartbeat.TYPE_REQ) {
                                    sendQueue.add(Heartbeat.RESP);
                                }
                            }
                        }
                    }
                }
            }, Collections.singletonMap(username, password));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The outer loop reconnects forever; the inner loop blocks on take for the first object and
     * then drains whatever else is queued into the same bean, so one request plus two responses
     * become a single three-item file.
     */
    private Runnable getSendLoop() {
        return new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        tool.connect();
                        LOGGER.info("sender connected!");
                        LOGGER.info("201605121626");
                        while (true) {
                            Serializable one = sendQueue.take();
                            if (one != null) {
                                ArrayList<Serializable> list = new ArrayList<Serializable>();
                                list.add(one);
                                while ((one = sendQueue.poll()) != null) {
                                    list.add(one);
                                }
                                TransferBean bean = new TransferBean();
                                bean.setDataList(list);

                                final String file = idSequence.nextId();

                                LOGGER.info("send file : " + file);

                                final byte[] serialize = TransferUtils.serialize(bean);
                                // Upload runs on the pool so the wait for it can be bounded to 10
                                // seconds.
                                Future<?> submit = executorService.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tool.upload(file, serialize);
                                        } catch (IOException e) {
                                            LOGGER.info("上传文件出错!", e);
                                            throw new RuntimeException(e);
                                        }
                                    }
                                });
                                try {
                                    submit.get(10, TimeUnit.SECONDS);
                                } catch (Exception e) {
                                    // 上传失败或超时: 停止这次上传, 数据放回队列, 重连后再发
                                    submit.cancel(true);
                                    // Requeued at the tail, so anything queued meanwhile is sent
                                    // ahead of this batch.
                                    sendQueue.addAll(list);
                                    // Reaches the outer catch, which logs it; the finally
                                    // disconnects and the loop reconnects after the pause.
                                    throw e;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("send Thread exception ", e);
                    } finally {
                        // Runs on every exit from the inner loop, so each reconnect starts from a
                        // closed client.
                        tool.disconnect();
                    }
                    try {
                        // Pause before the next connect attempt, whether the previous one failed
                        // or the link dropped.
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

}
