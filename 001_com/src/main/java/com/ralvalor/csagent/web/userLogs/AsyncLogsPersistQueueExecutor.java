/*
 * Background consumer that gathers queued operation-log beans into batches and persists them
 * through LogsUserManager.addLogs. Producers call offer, which returns false without storing the
 * bean when the 10000-entry queue is full. start cancels any earlier run, then submits this
 * runnable to the injected executor. stop cancels it with an interrupt.
 */
package com.ralvalor.csagent.web.userLogs;

import com.ralvalor.csagent.agentServer.bean.OperateLogBean;
import com.ralvalor.csagent.web.system.manager.LogsUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.AsyncTaskExecutor;

public class AsyncLogsPersistQueueExecutor implements Runnable {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private LinkedBlockingQueue<OperateLogBean> queue = new LinkedBlockingQueue<OperateLogBean>(10000);
	private AsyncTaskExecutor taskExecutor;
	private LogsUserManager manager;
	private Future<?> future;
	
	private static final int BATCH_SIZE = 50;
	
	public void setTaskExecutor(AsyncTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public void setManager(LogsUserManager manager) {
		this.manager = manager;
	}
	
	public void start() {
		this.stop();
		this.future = this.taskExecutor.submit(this);
	}
	
	public void stop() {
		if (this.future != null && !this.future.isDone()) {
			this.future.cancel(true);
		}
	}
	
	public boolean offer(OperateLogBean bean) {
		return this.queue.offer(bean);
	}
	
	@Override
	public void run() {
		try {
			List<OperateLogBean> params = new ArrayList<OperateLogBean>();
			while(true) {
				OperateLogBean one = this.queue.take();
				params.add(one);
				// A batch is written once the queue has drained or it holds 50 beans. For example,
				// 120 beans queued at once are written as 50, 50, then 20. A failed write is
				// logged and that batch is cleared.
				if(this.queue.isEmpty() || params.size() == BATCH_SIZE) {
					try {
						this.manager.addLogs(params);
					} catch (Exception e) {
						logger.error("异步日志队列持久化执行异常!", e);
					}
					params.clear();
				}
			}
		} catch (InterruptedException e) {
			// Cancelling with interruption wakes take() with an InterruptedException, ending the
			// loop.
			logger.info("异步日志队列持久化执行中断!");
		} catch (Exception e) {
			logger.error("异步日志队列持久化执行异常!", e);
		}
	}

}
