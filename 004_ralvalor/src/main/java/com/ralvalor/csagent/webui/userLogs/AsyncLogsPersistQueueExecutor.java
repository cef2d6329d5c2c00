/*
 * Persists operation logs off the calling thread. Callers offer beans into a bounded queue, and a
 * single task submitted to the executor drains it and writes the beans through LogsUserManager in
 * batches. setTaskExecutor and setManager must be called before start. start cancels any running
 * task first, and stop interrupts it.
 */
package com.ralvalor.csagent.webui.userLogs;

import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.functions.system.manager.LogsUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.AsyncTaskExecutor;

public class AsyncLogsPersistQueueExecutor implements Runnable {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holds at most 10000 beans. Once it is full, offer returns false at once and the bean is not
     * queued.
     */
    private LinkedBlockingQueue<OperateLogBean> queue = new LinkedBlockingQueue<OperateLogBean>(10000);

    private AsyncTaskExecutor taskExecutor;
    private LogsUserManager manager;
    private Future<?>                           future;

    private static final int BATCH_SIZE = 50;

    public void setTaskExecutor(AsyncTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setManager(LogsUserManager manager) {
        this.manager = manager;
    }

    public void start() {
        stop();
        future = this.taskExecutor.submit(this);
    }

    public void stop() {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    public boolean offer(OperateLogBean bean) {
        return queue.offer(bean);
    }

    @Override
    public void run() {
        try {
            List<OperateLogBean> params = new ArrayList<OperateLogBean>();
            // 队列取空或攒满一批时批量写入
            while (true) {
                OperateLogBean one = queue.take();
                params.add(one);
                // Flushes when nothing more is waiting or 50 beans are collected. For example, 120
                // beans queued together are written as 50, 50 and 20.
                if (queue.isEmpty() || params.size() == BATCH_SIZE) {
                    try {
                        manager.addLogs(params);
                    } catch (Exception e) {
                        logger.error("异步日志队列持久化执行异常!", e);
                    }
                    // Cleared even when addLogs throws, so a failed batch is logged and not
                    // retried.
                    params.clear();
                }
            }

        } catch (InterruptedException e) {
            // Reached when stop interrupts the task; take reacts to the interrupt even while
            // blocked waiting.
            logger.info("异步日志队列持久化执行中断!");
        } catch (Exception e) {
            logger.error("异步日志队列持久化执行异常!", e);
        }
    }

}
