/*
 * An around-advice template that times each intercepted call and hands its outcome to processLogs.
 * The outermost advised call on a thread creates an id, and calls nested inside it on that thread
 * reuse it. All their log records therefore share one id, and the outermost call clears it when
 * done.
 */
package com.ralvalor.csagent.webui.userLogs;

import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.springframework.util.StringUtils;

/**
 * Description 操作日志记录
 */
public abstract class AbstractMethodAop {
	
	private ThreadLocal<String> uuidThreadLocal =new ThreadLocal<>();
	
	public Object process(ProceedingJoinPoint pjp) throws Throwable {
		String uuid = uuidThreadLocal.get();
		boolean isTop = false;
		
		if(StringUtils.hasText(uuid)){
			
		} else {
			// top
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
			
			process2(start,pjp.getTarget(),declaringType,methodName,pjp.getArgs(),ret,null,uuid);
		} catch(Throwable throwable) {
			process2(start,pjp.getTarget(),declaringType,methodName,pjp.getArgs(),ret,throwable,uuid);
			throw throwable;
		} finally {
			if(isTop) {
				uuidThreadLocal.remove();
			}
		}
		
		return ret;
	}

	private void process2(long start, Object target,Class declaringType, String methodName,Object[] args, Object ret, Throwable throwable, String uuid) {
		//获取方法执行结束时间戳
		long end = System.currentTimeMillis();
		//计算方法耗时
		long used = end - start;
		// Errors raised while logging are printed and swallowed, so they never replace the
		// method's own result or exception.
		try {
			processLogs(target,declaringType,methodName,args,ret,throwable,start,used,uuid);
		} catch (Throwable ex){
			ex.printStackTrace();
		}
	}

	private String getUUID() {
		// Gives 32 upper-case hex characters: the random UUID with its dashes removed.
		return UUID.randomUUID().toString().replaceAll("\\-", "").toUpperCase();
	}

	protected abstract void processLogs(Object target, Class declaringType, String methodName, Object[] args, Object ret, Throwable throwable,long start, long used,String uuid) throws Exception;
}
