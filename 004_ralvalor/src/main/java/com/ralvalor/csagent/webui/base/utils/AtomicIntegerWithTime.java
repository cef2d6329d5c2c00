/*
 * Counter that records the wall-clock time of each increment; the count itself is atomic, and the
 * timestamp is written after it.
 */
package com.ralvalor.csagent.webui.base.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带最后更新时间的原子变量
 */
public class AtomicIntegerWithTime {
    private AtomicInteger number = new AtomicInteger(0);
    /**
     * Stays 0 until the first increment.
     */
    private long lastUpdateTime = 0; // 记录最后更新时间

    public void increment(){
        number.incrementAndGet();
        lastUpdateTime = System.currentTimeMillis();
    }

    public void increment(int value){
        number.addAndGet(value);
        lastUpdateTime = System.currentTimeMillis();
    }

    public int getNumber(){
        return number.get();
    }

    public long getLastUpdateTime(){
        return lastUpdateTime;
    }
}
