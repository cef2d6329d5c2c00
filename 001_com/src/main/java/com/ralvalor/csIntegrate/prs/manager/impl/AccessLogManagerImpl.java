package com.ralvalor.csIntegrate.prs.manager.impl;

import com.ralvalor.csIntegrate.prs.bean.AccessLogBean;
import com.ralvalor.csIntegrate.prs.dao.AccessLogDao;
import com.ralvalor.csIntegrate.prs.manager.AccessLogManager;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 这里设立一个缓冲队列
 */
public class AccessLogManagerImpl implements AccessLogManager {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Bounded at 10000 entries; offer() drops and returns false beyond that.
     */
    private LinkedBlockingQueue<AccessLogBean> queue = new LinkedBlockingQueue<AccessLogBean>(10000);
    /**
     * A single writer thread, so rows are inserted in the order they were queued.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Future<?> future;
    private AccessLogDao accessLogDao;
    private Properties accessLogProps;
    
    @Override
    public boolean offer(AccessLogBean accessLogBean) {
        return queue.offer(accessLogBean);
    }

    @Override
    public void shutdown() throws Exception {
        if (accessLogDao != null) {
            accessLogDao.clean();
        }
        if (future != null && !future.isDone()) {
            // Interrupting the writer makes queue.take() throw, which ends the loop.
            future.cancel(true);
        }
        executorService.shutdownNow();
    }

    @Override
    public void startup() throws Exception {
        // Loaded from the classpath on every startup; the DAO must exist before the writer thread
        // starts taking entries.
        accessLogProps = PropertiesLoaderUtils.loadProperties(new ClassPathResource("/prs/accessLog/accessLog.properties"));
        accessLogDao = new AccessLogDao(accessLogProps);
        future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The writer blocks on take() while the queue is empty and runs until
                    // interrupted or until an insert throws.
                    while(!Thread.currentThread().isInterrupted()){
                        //从队列中不断取出，然后存入数据库
                        AccessLogBean take = queue.take();
                        accessLogDao.storeToDb(take);
                    }
                } catch (Exception e) {
                    logger.error("写入访问日志到数据库出错！", e);
                }
            }
        });

    }

}
