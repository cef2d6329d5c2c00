/*
 * Exchanges serialized objects with a peer over two one-way FTP links: an embedded FTP server
 * receives the peer's files, and an FTP client uploads files to the peer's server. startSwap
 * starts the receiver, schedules a connect timeout and connects the sender, retrying every 5
 * seconds; once the sender is connected, a send loop batches the send queue into TransferBean
 * uploads and a heartbeat request is queued periodically. Received files are deserialized: a
 * heartbeat request gets a queued response, a response marks the link connected and completes the
 * future startSwap returned, and other objects go to the receive queue. After connecting, a
 * periodic check fails the disconnect promise if responses stop arriving. State moves from init to
 * connecting to connected, and back to init on a timeout or stopSwap.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.comm.TransferUtils;
import com.ralvalor.csagent.dataswap.comm.bean.Heartbeat;
import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.AbstractSwapManager;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpClient.FtpTool;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer.FtpReceiver;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina.FtpServerMina;

import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalEventLoopGroup;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.ScheduledFuture;
import io.netty.util.internal.OneTimeTask;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class FtpSimplexSwapManager extends AbstractSwapManager implements ReceiveCallback {
    /**
     * Seconds without a heartbeat response before a connected link is treated as lost; read from a
     * system property, default 50.
     */
    private static final int Transfer_Timeout_Second = Integer.parseInt(System.getProperty("transfer.timeout","50"));
    /**
     * How often, in seconds, the liveness check compares the current time with lastReceiveTime;
     * default 10.
     */
    private static final int Transfer_Check_Period_Second = Integer.parseInt(System.getProperty("transfer.checkPeriod","10"));
    /**
     * Interval in seconds between queued heartbeat requests once the sender is connected; default
     * 10.
     */
    private static final int Heartbeat_Period_Second = Integer.parseInt(System.getProperty("transfer.heartPeriod","10"));
    /**
     * Seconds startSwap may stay in the connecting state, waiting for the first heartbeat
     * response, before its future fails; default 60.
     */
    private static final int Connect_Timeout_Second = Integer.parseInt(System.getProperty("transfer.connectTimeout","60"));

    /**
     * Largest number of objects packed into one uploaded TransferBean; also the initial capacity
     * of sendBuffer.
     */
    public static final int TransferMaxCount = 2000;
    /**
     * How long sendToServer waits for one upload before cancelling it and reconnecting the sender.
     */
    private final int Upload_Timeout_Seconds = 10;
    /**
     * Time in milliseconds of the latest heartbeat response; written in onReceive and read by the
     * liveness check on the event loop.
     */
    private long lastReceiveTime;
    private ScheduledFuture<?> connectTimeoutTaskFuture;

    private EventLoopGroup eventloop;
    private Promise<String> disconnectPromise;
    /**
     * Volatile because it is read and written from the event loop, the executor group, the send
     * loop thread and the FTP server callback.
     */
    private volatile State state;

    private FtpTool sender;
    private FtpServerMina receiver;
    private EventExecutorGroup executorGroup;
    private Promise<SwapManager> connectedPromise;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private IdSequence idSequence;
    /**
     * Reused batch buffer; only the single send loop thread fills, uploads and clears it.
     */
    private List<Serializable> sendBuffer = new ArrayList<Serializable>(TransferMaxCount);
    private ScheduledExecutorService sendLoopExecutor;

    /**
     * Starts nothing; the servers, threads and promises are created in startSwap.
     */
    public FtpSimplexSwapManager(SwapConfig swapConfig) {
        super(swapConfig);
        this.state = State.init;
        this.idSequence = new IdSequence();
    }

    /**
     * Fails through Spring's Assert with IllegalArgumentException when the destination host,
     * username or password has no text or the port is not positive; the returned client is not
     * connected yet.
     */
    private FtpTool getSendFtpTool(SwapConfig swapConfig) {
        String host = swapConfig.getDestHost();
        Assert.hasText(host);
        int port = swapConfig.getDestPort();
        Assert.isTrue(port > 0, "destPort > 0");
        String username = swapConfig.getDestUsername();
        Assert.hasText(username);
        String password = swapConfig.getDestPassword();
        Assert.hasText(password);

        return new FtpTool(host, port, username, password);
    }

    @Override
    public SocketAddress remoteAddress() {
        // Pairs the receiver's remote address with the sender's; sender and receiver are only set
        // between startSwap and a stop or reset.
        return new FtpSimplexAddress(receiver.remoteAddress(),sender.remoteAddress());
    }

    @Override
    public SocketAddress localAddress() {
        return new FtpSimplexAddress(sender.localAddress(),receiver.localAddress());
    }

    @Override
    public String getMode() {
        return "#";
    }

    /**
     * Only allowed from init, otherwise IllegalStateException naming the current state. The
     * returned future succeeds on the first heartbeat response or fails with
     * ConnectTimeoutException after Connect_Timeout_Second.
     */
    @Override
    public Future<SwapManager> startSwap() throws Exception{
        if (state != State.init) {
            throw new IllegalStateException(state.name());
        }
        // Groups left from an earlier run are reused; stopSwap nulls both, so they are recreated
        // here.
        if (executorGroup == null) {
            executorGroup = new DefaultEventExecutorGroup(3);
        }
        if (eventloop == null) {
            eventloop = new LocalEventLoopGroup(1);
        }
        // New promises for each start, so listeners of an earlier run are not completed by this
        // one.
        disconnectPromise = executorGroup.next().<String>newPromise();
        connectedPromise = executorGroup.next().<SwapManager>newPromise();

        try {
            receiver = new FtpServerMina();
            receiver.start(getSwapConfig().getLocalPort(), new FtpReceiver() {
                @Override
                public void onFileReceive(String name, byte[] data) {
                    logger.debug("ftp server receive {}", name);

                    // Only files named with the IdSequence prefix are decoded; any other upload is
                    // logged and ignored.
                    if (name.startsWith(IdSequence.PREFIX)) {
                        onReceive(data);
                    }
                }
            },getSwapConfig().getLocalAccounts());
        } catch (Exception throwable) {
            logger.error("ftp server start failure !");
            // Rethrown with state still init, so startSwap can be called again; neither promise is
            // completed.
            throw throwable;
        }


        // Cleanup is handed to the executor group because stopAndReset waits for this event loop
        // to terminate, which a task running on it cannot do.
        connectTimeoutTaskFuture = eventloop.schedule(new OneTimeTask() {
            @Override
            public void run() {
                if (state == State.connecting) {
                    logger.error("FtpSimplex connect failure , timeout !");
                    state = State.init;
                    executorGroup.submit(new OneTimeTask() {
                        @Override
                        public void run() {
                            stopAndReset();
                            connectedPromise.setFailure(new ConnectTimeoutException());
                        }
                    });
                }
            }
        }, Connect_Timeout_Second, TimeUnit.SECONDS);

        // Set before the sender starts, so a heartbeat response arriving at once already finds the
        // connecting state.
        state = State.connecting;
        sender = getSendFtpTool(getSwapConfig());

        startSender();

        return connectedPromise;
    }

    /**
     * Serializes the list once under one new id and uploads those same bytes until an upload
     * finishes within Upload_Timeout_Seconds. Each failure or timeout cancels the attempt and
     * reconnects the sender; the loop ends on success or interruption, and InterruptedException
     * propagates. count is stored as the bean's retain count, and the send loop always passes 0.
     */
    private void sendToServer(List<Serializable> dataList, int count) throws InterruptedException {
        // Taken before the retry loop, so every retry reuses the same file name.
        final String nextId = idSequence.nextId();
        final TransferBean transferBean = new TransferBean();
        transferBean.setRetainCount(count);
        transferBean.setDataList(dataList);
        final byte[] data = TransferUtils.serialize(transferBean);

        boolean success = false;
        do {
            Future<Void> future =
                    executorGroup.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            sender.upload(nextId, data);
                            return null;
                        }
                    });
            try {
                future.get(Upload_Timeout_Seconds, TimeUnit.SECONDS);
                logger.debug("ftp client send " + nextId + " , size " + data.length);
                success = true;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.warn("ftp client send exception : {}", e.getMessage());
                future.cancel(true);
                restartSender();
            }
        } while (!success && !Thread.currentThread().isInterrupted());
    }

    /**
     * Up to 10 disconnect-and-connect attempts, sleeping 5 seconds after each IOException; after
     * 10 failures, about 50 seconds of sleeping, it returns quietly and sendToServer's loop tries
     * the upload again.
     */
    private void restartSender() throws InterruptedException {
        logger.debug("restart ftp sender");
        int i = 10;
        while (i-- > 0) {
            sender.disconnect();
            try {
                sender.connect();
                logger.debug("ftp sender reconnected !");
                return;
            } catch (IOException e) {
                TimeUnit.SECONDS.sleep(5);
            }
        }
    }

    /**
     * Connects on the event loop. On success it starts the send loop and the heartbeat; on failure
     * it schedules itself again after 5 seconds, so retries continue until the event loop is shut
     * down.
     */
    private void startSender() {
        Future<Void> clientConnectFuture =
                eventloop.submit(new Callable<Void>() {
                    public Void call() throws Exception {
                        sender.connect();
                        logger.info("ftp sender connected ! {}:{}",sender.getHost(),sender.getPort());
                        return null;
                    }
                });
        clientConnectFuture.addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                if (future.isSuccess()) {
                    startSendLoop();
                    // First request is queued at once; the peer's response is what moves the state
                    // from connecting to connected.
                    eventloop.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            getSendQueue().add(Heartbeat.REQ);
                        }
                    }, 0, Heartbeat_Period_Second, TimeUnit.SECONDS);
                } else {
                    // The password is masked in the log.
                    logger.warn("ftp sender connect failure [{}:{}#{}/{}]  , will retry after 5 seconds # {}",
                            getSwapConfig().getDestHost(),getSwapConfig().getDestPort(),
                            getSwapConfig().getDestUsername(),"******",
                            future.cause()
                            );
                    eventloop.schedule(new OneTimeTask() {
                        @Override
                        public void run() {
                            startSender();
                        }
                    }, 5, TimeUnit.SECONDS);
                }
            }
        });
    }

    /**
     * A single-thread scheduler keeps sendBuffer confined to one thread. Each run drains the queue
     * in full batches and then one partial batch, so 4500 queued objects become uploads of 2000,
     * 2000 and 500. At a fixed rate, an overrunning run delays the next one instead of overlapping
     * it.
     */
    private void startSendLoop() {
        sendLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        sendLoopExecutor .scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    while (collectDataList()) {
                        sendToServer(sendBuffer,0);
                        sendBuffer.clear();
                    }
                    if (!sendBuffer.isEmpty()) {
                        sendToServer(sendBuffer,0);
                        sendBuffer.clear();
                    }
                } catch (InterruptedException e) {
                    logger.error("send schedule interrupted!");
                }
            }
        }, 0, getSwapConfig().getFtpSendPeriodMill(), TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true as soon as sendBuffer reaches TransferMaxCount, with more possibly still
     * queued, and false when the queue is empty, which may leave a partial batch in sendBuffer.
     */
    private boolean collectDataList() {
        Serializable one;
        while (((one = getSendQueue().poll()) != null)) {
            sendBuffer.add(one);
            if (sendBuffer.size() >= TransferMaxCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by both timeout paths. Unlike stopSwap it keeps the executor group, since it runs on
     * that group, and it does not change state; its callers set init first.
     */
    private void stopAndReset() {
        if(sender != null){
            logger.debug("stop ftp sender");
            sender.disconnect();
        }
        if(receiver != null){
            logger.debug("stop ftp server");
            receiver.stop();
        }
        if(sendLoopExecutor != null){
            logger.debug("cancel send future");
            sendLoopExecutor.shutdownNow();
            sendLoopExecutor = null;
        }

        if (eventloop != null) {
            logger.debug("shutdown event loop");
            // Blocks until the event loop has terminated, ignoring interrupts.
            eventloop.shutdownGracefully().syncUninterruptibly();
            eventloop = null;
        }

        sender = null;
        receiver = null;
        logger.debug("stopAndReset over ...");
    }

    @Override
    public void addDisconnectedListener(GenericFutureListener disconnectedFuture) {
        if (disconnectPromise != null) {
            disconnectPromise.addListener(disconnectedFuture);
        } else {
            throw new IllegalStateException("not connected!");
        }
    }

    @Override
    public void stopSwap() throws Exception{
        logger.debug("stop swap start");
        // Stopped while connecting: startSwap's future fails, so no caller waits on it forever.
        if (state == State.connecting && connectedPromise != null) {
            connectedPromise.tryFailure(new IllegalStateException("swap stopped while connecting"));
        }
        state = State.init;

        if(sender != null){
            logger.debug("stop ftp sender");
            sender.disconnect();
        }
        if(receiver != null){
            logger.debug("stop ftp server");
            receiver.stop();
        }
        if(sendLoopExecutor != null){
            logger.debug("cancel send future");
            sendLoopExecutor.shutdownNow();
            sendLoopExecutor = null;
        }

        if (eventloop != null) {
            logger.debug("shutdown event loop");
            // Unlike stopAndReset, this wait can throw InterruptedException to the caller.
            eventloop.shutdownGracefully().sync();
            eventloop = null;
        }

        if(executorGroup != null){
            logger.debug("shutdown main thread group");
            executorGroup.shutdownGracefully().sync();
            executorGroup = null;
        }

        sender = null;
        receiver = null;
        logger.info("stop swap over");
    }

    @Override
    public boolean isSwapConnected() {
        return state == State.connected;
    }

    @Override
    public void onReceive(byte[] data) {
        // 反序列化成 List 放入接收队列
        TransferBean bean = TransferUtils.deserialize(data, TransferBean.class);
        if (bean == null) {
            return;
        }
        int size = bean.getDataList().size();
        if (size > 0) {
            for (Serializable one : bean.getDataList()) {
                if (one instanceof Heartbeat) {
                    if (((Heartbeat) one).getType() == Heartbeat.TYPE_REQ) {
                        getSendQueue().add(Heartbeat.RESP);
                    } else if (((Heartbeat) one).getType() == Heartbeat.TYPE_RESP) {
                        lastReceiveTime = System.currentTimeMillis();
                        if (state == State.connecting) {
                            // Run on the single-thread event loop, the same place as the connect
                            // timeout task, so the two state checks cannot interleave.
                            eventloop.submit(new OneTimeTask() {
                                @Override
                                public void run() {
                                    tryMakeConnected();
                                }
                            });
                        }
                    }
                } else {
                    getReceiveQueue().offer(one);
                }
            }
        }
    }

    /**
     * Re-checks the state because several responses can each submit this task; only the first
     * moves to connected, cancels the connect timeout, starts the liveness check and completes the
     * connect future.
     */
    private void tryMakeConnected() {
        if (state == State.connecting) {
            state = State.connected;

            logger.info("ftp simplex swap manager connected ! local:{} # remote:{}",localAddress().toString(),remoteAddress().toString());
            if (connectTimeoutTaskFuture != null) {
                connectTimeoutTaskFuture.cancel(false);
            }
            eventloop.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // With the defaults, a link whose last response came 51 seconds ago fails
                    // here; checking every 10 seconds means a loss is noticed 50 to 60 seconds
                    // after the last response. lastReceiveTime was just set, so the first check at
                    // delay 0 passes.
                    if(System.currentTimeMillis() - lastReceiveTime > Transfer_Timeout_Second * 1000) {
                        logger.error("FtpSimplex connection disconnected , timeout !");
                        // Cleanup goes to the executor group for the same reason as the connect
                        // timeout: stopAndReset waits for this event loop.
                        state = State.init;
                        executorGroup.submit(new OneTimeTask() {
                            @Override
                            public void run() {
                                stopAndReset();
                                disconnectPromise.setFailure(new TimeoutException());
                            }
                        });
                    }
                }
            }, 0, Transfer_Check_Period_Second, TimeUnit.SECONDS);
            if (connectedPromise != null) {
                connectedPromise.setSuccess(getThisSwapManager());
            }
        }
    }

    private SwapManager getThisSwapManager() {
        return this;
    }


}
