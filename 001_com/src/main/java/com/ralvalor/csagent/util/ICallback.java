package com.ralvalor.csagent.util;

/** 
 * @category 回调接口
 * 
 */
public interface ICallback <T>{
	/**
	 * call
	 * @param index 回调计数器
	 * @param t 回调对象
	 */
	public void doWork(int index,T t);
}
