package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex;

import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpClient.FtpTool;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer.FtpReceiver;
import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina.FtpServerMina;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class FtpTransferTest {

    private static final Map<String, String> ACCOUNTS = Collections.singletonMap("ftpUser", "ftpPass");

    /**
     * The server here fails every upload: that must reach the caller, who then sends again.
     */
    @Test
    public void testRefusedUploadThrows() throws Exception {
        FtpServerMina server = new FtpServerMina();
        server.start(11021, new FtpReceiver() {
            @Override
            public void onFileReceive(String name, byte[] data) {
                throw new IllegalStateException("not stored");
            }
        }, ACCOUNTS);
        FtpTool tool = new FtpTool("127.0.0.1", 11021, "ftpUser", "ftpPass");
        try {
            tool.connect();
            try {
                tool.upload("f1", new byte[] {1, 2, 3});
                Assert.fail("refused upload returned normally");
            } catch (IOException expected) {
            }
        } finally {
            tool.disconnect();
            server.stop();
        }
    }

    @Test
    public void testFailedStartDeletesAccountFile() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        FtpServerMina first = new FtpServerMina();
        first.start(11021, null, ACCOUNTS);
        try {
            List<String> before = Arrays.asList(tmp.list());
            try {
                // The port is taken, so this start fails after writing its account file.
                new FtpServerMina().start(11021, null, ACCOUNTS);
                Assert.fail("second server bound the same port");
            } catch (Exception expected) {
            }
            List<String> left = new ArrayList<String>();
            for (String name : tmp.list()) {
                if (name.startsWith("ftpSwap") && !before.contains(name)) {
                    left.add(name);
                }
            }
            Assert.assertEquals(Collections.<String>emptyList(), left);
        } finally {
            first.stop();
        }
    }
}
