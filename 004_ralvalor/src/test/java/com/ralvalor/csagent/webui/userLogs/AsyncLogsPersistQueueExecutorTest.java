package com.ralvalor.csagent.webui.userLogs;

import static org.junit.Assert.assertEquals;

import com.ralvalor.csagent.webui.base.bean.OperateLogBean;
import com.ralvalor.csagent.webui.functions.system.manager.LogsUserManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

public class AsyncLogsPersistQueueExecutorTest {

    @Test
    public void logsAfterAFailedBatchAreStillSaved() throws Exception {
        final List<String> saved = new CopyOnWriteArrayList<String>();
        AsyncLogsPersistQueueExecutor executor = new AsyncLogsPersistQueueExecutor();
        executor.setTaskExecutor(new SimpleAsyncTaskExecutor());
        // the log store refuses the first batch, as on a passing database error
        executor.setManager((LogsUserManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LogsUserManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        for (Object one : (List<?>) args[0]) {
                            if ("first".equals(((OperateLogBean) one).getNote())) {
                                throw new IllegalStateException("database down");
                            }
                            saved.add(((OperateLogBean) one).getNote());
                        }
                        return null;
                    }
                }));
        executor.start();
        try {
            executor.offer(log("first"));
            Thread.sleep(300);
            executor.offer(log("second"));
            for (int i = 0; i < 50 && saved.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("[second]", saved.toString());
        } finally {
            executor.stop();
        }
    }

    private static OperateLogBean log(String note) {
        OperateLogBean bean = new OperateLogBean();
        bean.setNote(note);
        return bean;
    }
}
