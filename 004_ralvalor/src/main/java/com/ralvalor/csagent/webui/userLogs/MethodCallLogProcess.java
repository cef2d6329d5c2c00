/*
 * Builds one operation-log record per intercepted call and puts it on
 * AsyncLogsPersistQueueExecutor instead of writing it inline. Both setters must be called before
 * the first intercepted call, because processLogs uses the mapper and the queue directly.
 */
package com.ralvalor.csagent.webui.userLogs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvalor.csagent.engine.Utils;
import com.ralvalor.csagent.webui.base.bean.OperateLogBean;

import java.util.Date;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class MethodCallLogProcess extends AbstractMethodAop {

	private ObjectMapper objectMapper;
	private AsyncLogsPersistQueueExecutor queueExecutor;
	
	public void setQueueExecutor(AsyncLogsPersistQueueExecutor queueExecutor) {
		this.queueExecutor = queueExecutor;
	}
	
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	
	protected  void processLogs(Object target, Class declaringType, String methodName, Object[] args, Object result, Throwable throwable, long start, long used,String uuid) throws Exception {

		//方法执行日志内容
		OperateLogBean bean = new OperateLogBean();
		bean.setId(Utils.uuid());
		
		SecurityContext context = SecurityContextHolder.getContext(); 
		// Calls made without an authenticated user are recorded with an empty user name.
		if(context != null && context.getAuthentication() != null) {
			bean.setUserName(context.getAuthentication().getName());
		} else {
			bean.setUserName("");
		}

		bean.setUseTime((int)used); 
		// The record is stamped with the call's start time, not the time it is logged, and the
		// duration is in milliseconds.
		bean.setCreatetime(new Date(start) );
		
		if (throwable != null) {
			bean.setNote(ExceptionUtils.getStackTrace(throwable));
			bean.setResult(false);
		} else {
			bean.setResult(true);
		}
		
		// Arguments are stored as JSON. If serialization throws, the exception reaches process2 in
		// the parent, which prints it, and the record is never queued.
		bean.setArgs(objectMapper.writeValueAsString(args));
		bean.setClassName(declaringType.getName());
		bean.setMethodName(methodName);
		bean.setUuid(uuid);
		//添加进队列
		queueExecutor.offer(bean);
	}

}
