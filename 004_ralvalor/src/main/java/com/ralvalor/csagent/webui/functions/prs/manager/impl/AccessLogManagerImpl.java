/*
 * Buffers access log entries in a bounded queue and drains them on one background thread into the
 * database through AccessLogDao. offer never blocks: when the queue is full it returns false and
 * the entry is lost. Each startup builds a fresh executor, DAO and worker task. shutdown uses the
 * executor that startup creates, so startup must come first. shutdown sets isStop before
 * interrupting the worker, so the resulting exit is logged as a normal stop rather than an error.
 */
package com.ralvalor.csagent.webui.functions.prs.manager.impl;

import com.ralvalor.csagent.webui.functions.prs.PrsModuleStatus;
import com.ralvalor.csagent.webui.functions.prs.bean.AccessLogBean;
import com.ralvalor.csagent.webui.functions.prs.dao.AccessLogDao;
import com.ralvalor.csagent.webui.functions.prs.manager.AccessLogManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class AccessLogManagerImpl implements AccessLogManager {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Holds at most 10000 entries; it is not cleared by shutdown, so entries still waiting are
     * drained by the worker of the next startup.
     */
    private LinkedBlockingQueue<AccessLogBean> queue = new LinkedBlockingQueue<AccessLogBean>(10000);

    private ExecutorService executorService;
    private Future<?> future;

    private AccessLogDao accessLogDao;
    private final AccessLogDao.AccessLogProp accessLogProps;

    public AccessLogManagerImpl(AccessLogDao.AccessLogProp accessLogProps) {
        this.accessLogProps = accessLogProps;
    }

    @Override
    public boolean offer(AccessLogBean accessLog) {
        // Returns false at once when 10000 entries are already waiting, and the caller's entry is
        // then dropped.
        return queue.offer(accessLog);
    }


    /**
     * Written by shutdown and read by the worker thread, hence volatile; it tells an expected
     * interrupt apart from an unexpected failure.
     */
    private volatile boolean isStop;

    @Override
    public void shutdown() {
        isStop = true;
        if (accessLogDao != null) {
            accessLogDao.clean();
        }
        if (future != null && !future.isDone()) {
            future.cancel(true);
            future = null;
        }
        executorService.shutdownNow();
        executorService = null;
    }

	@Override
	public boolean isRunning() {
		// True from startup until the executor has fully terminated after shutdownNow.
		return executorService != null && !executorService.isTerminated();
	}

	@Override
    public Void startup() throws Exception {
        isStop = false;
        executorService = Executors.newSingleThreadExecutor();
        accessLogDao = new AccessLogDao(accessLogProps);
        future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed database write loses only that entry; the loop ends when the thread
                    // is interrupted.
                    while (!Thread.currentThread().isInterrupted()) {
                        // Blocks until an entry arrives; an interrupt from cancel or shutdownNow
                        // throws InterruptedException here, which the outer catch handles.
                        AccessLogBean take = queue.take();
                        try {
                            accessLogDao.storeToDb(take);
                            PrsModuleStatus.AccessLog_StoreCount.increment();
                        } catch (RuntimeException e) {
                            logger.error("写入访问日志到数据库出错！", e);
                        }
                    }
                } catch (Exception e) {
                    if (isStop) {
                        logger.info("Stop access log store thread !");
                    } else {
                        logger.error("写入访问日志到数据库出错！", e);
                    }
                }
            }
        });
        return null;
    }


}
