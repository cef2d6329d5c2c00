package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpClient;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;

public class FtpToolTest {

    /**
     * Manual check that lists remote names in passive mode, the same way FtpTool does.
     */
    public static void main(String[] args) throws IOException {
        FTPClient ftpClient = new FTPClient();
        ftpClient.connect("127.0.0.1", 10021);
        ftpClient.login("ftpTwo", "ftpTwo");
        ftpClient.enterLocalPassiveMode();
        System.out.println(Arrays.toString(ftpClient.listNames()));
    }

}
