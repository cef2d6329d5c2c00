/*
 * Around-advice base that times an intercepted call and passes its target, signature, arguments,
 * result or thrown error and elapsed milliseconds to the subclass's processLogs. Nested
 * intercepted calls on one thread share a single correlation id held in a ThreadLocal. The
 * outermost call creates that id and removes it when it finishes.
 */
package com.ralvalor.csagent.web.userLogs;

import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.springframework.util.StringUtils;

public abstract class AbstractMethodAop {
	private ThreadLocal<String> uuidThreadLocal = new ThreadLocal<String>();
	public Object process(ProceedingJoinPoint pjp) throws Throwable {
		String uuid = uuidThreadLocal.get();
		boolean isTop;
		// A non-blank id means an enclosing intercepted call on this thread has already set it, so
		// this call is nested and must leave the id in place.
		if (StringUtils.hasText(uuid)) {
			isTop = false;
		} else {
			isTop = true;
			uuid = getUUID();
			uuidThreadLocal.set(uuid);
		}
		Object ret = null;
		Signature signature = pjp.getSignature();
		Class declaringType = signature.getDeclaringType();
		
		String methodName = signature.getName();
		long start = System.currentTimeMillis();
		try {
			ret = pjp.proceed();
			this.process2(start, pjp.getTarget(), declaringType, methodName, pjp.getArgs(), ret, null, uuid);
		} catch (Throwable throwable) {
			// ret is still null here because proceed threw; the original throwable is rethrown
			// after logging.
			this.process2(start, pjp.getTarget(), declaringType, methodName, pjp.getArgs(), ret, throwable, uuid);
			throw throwable;
		} finally {
			if(isTop) {
				uuidThreadLocal.remove();
			}
		}
		return ret;
	}
	
	private void process2(long start, Object target, Class declaringType, String methodName, Object[]args, Object ret, Throwable throwable, String uuid) {
		long end = System.currentTimeMillis();
		long used = end - start;
		try {
			// Any failure while logging is printed and swallowed, so it cannot replace the
			// intercepted method's result or exception.
			this.processLogs(target, declaringType, methodName, args, ret, throwable, start, used, uuid);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private String getUUID(){
		// A random UUID with its hyphens stripped and uppercased, giving 32 hex characters.
		return UUID.randomUUID().toString().replaceAll("\\-", "").toUpperCase();
    }
	
	protected abstract void processLogs(Object target, Class declaringType, String methodName, Object[]args, Object ret, Throwable throwable, long start, long used, String uuid) throws Exception;
}
