package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer.FtpReceiver;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina.FtpServerMina;

import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class FtpServerTest {

    private static Random random = new Random();

    public static void main(String[] args) {


        /* 其实就是日志控制部分 */
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        // The cast needs logback as the SLF4J binding; with any other binding it throws
        // ClassCastException.
        root.setLevel(Level.INFO);


        // Port, user and password come from system properties, falling back to these defaults.
        int port = Integer.parseInt(System.getProperty("port", "6021"));
        String username = System.getProperty("user", "ftpdemo");
        String password = System.getProperty("pass", "demopass");
        FtpServerMina ftpServer = new FtpServerMina();
        try {
            // If start fails, the stack trace is printed and main returns.
            ftpServer.start(port, new FtpReceiver() {
                @Override
                public void onFileReceive(String filename, byte[] fileData) {
                    try {
                        // Sleeps 0 to 19 seconds in the callback to act as a slow receiver.
                        int timeout = random.nextInt(20);
                        System.out.println("will sleep " + timeout + " seconds");
                        TimeUnit.SECONDS.sleep(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("######receive : " + filename + " length : " + fileData.length);
                }
            }, Collections.singletonMap(username, password));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
