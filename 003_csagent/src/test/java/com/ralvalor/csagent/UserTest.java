/*
 * Starts and stops the CS agent once per data point through the Theories runner, and checks that a
 * task submitted to a cached thread pool completes.
 */
package com.ralvalor.csagent;

import com.ralvalor.csagent.engine.utils.CSAgentTools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.experimental.theories.DataPoint;
import org.junit.experimental.theories.Theories;
import org.junit.experimental.theories.Theory;
import org.junit.runner.RunWith;

@RunWith(Theories.class)
public class UserTest {

    @DataPoint
    public static String GOOD_USERNAME = "optimus";
    @DataPoint
    public static String USERNAME_WITH_SLASH = "optimus/prime";

    /**
     * The Theories runner calls this once for each String data point, so twice here: once with
     * "optimus" and once with "optimus/prime".
     */
    @Theory
    public void filenameIncludesUsername(String username) throws Exception {
        CSAgentTools csAgentTools = new CSAgentTools();
        try {
            csAgentTools.startCSAgent();
            System.out.println(username);
        } finally {
            // Being in finally, stopCSAgent runs even when startCSAgent throws.
            csAgentTools.stopCSAgent();
        }
    }

    @Test
    public void test33() throws Exception
    {
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            Future<?> submit = executorService.submit(new Runnable() {
                @Override
                public void run() {
                }
            });
            // get blocks until the task ends and rethrows any failure in it as an
            // ExecutionException.
            submit.get();
        } finally {
            // shutdown lets the pool's threads end once the task is done.
            executorService.shutdown();
            System.out.println("over......");
        }
    }
}
