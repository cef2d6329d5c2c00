/*
 * Concrete logging advice that turns each intercepted call into an OperateLogBean and hands it to
 * the asynchronous persist queue. The bean records the user name, start time, duration, success
 * flag, stack trace on failure, the arguments as JSON, the declaring class, the method name and
 * the shared call id.
 */
package com.ralvalor.csagent.web.userLogs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvalor.csagent.agentCore.Utils;
import com.ralvalor.csagent.agentServer.bean.OperateLogBean;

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

	@Override
	protected void processLogs(Object target, Class declaringType, String methodName, Object[]args, Object result, Throwable throwable, long start, long used, String uuid) throws Exception {
		OperateLogBean bean = new OperateLogBean();
		bean.setId(Utils.uuid());
		SecurityContext context = SecurityContextHolder.getContext();
		// Calls made without an authentication in the security context are recorded with an empty
		// user name.
		if(context != null && context.getAuthentication() != null) {
			bean.setUserName(context.getAuthentication().getName());
		} else {
			bean.setUserName("");
		}
		bean.setUseTime((int)used);
		bean.setCreatetime(new Date(start));
		if(throwable != null) {
			bean.setNote(ExceptionUtils.getStackTrace(throwable));
			bean.setResult(false);
		} else {
			bean.setResult(true);
		}
		
		// A serialization error here propagates to process2, which prints it, so no bean is queued
		// for that call.
		bean.setArgs(this.objectMapper.writeValueAsString(args));
		bean.setClassName(declaringType.getName());
		bean.setMethodName(methodName);
		bean.setUuid(uuid);
		// Enqueues without blocking; the database write happens later on the executor's thread.
		this.queueExecutor.offer(bean);
	}

}
