/*
 * Serves the passive side of a data swap and runs no send loop of its own. Each incoming
 * TransferBean goes through receive: its data goes into the receive queue, and the reply on the
 * same sender carries up to defaultDataCountMax items from the send queue plus how many remain. So
 * queued data leaves only in answer to a request. startSwap creates and starts the server, and
 * stopSwap stops it if one was created.
 */
package com.ralvalor.csagent.dataswap.core.swapManager;

import com.codahale.metrics.Timer;
import com.ralvalor.csagent.dataswap.comm.bean.TransferBean;
import com.ralvalor.csagent.dataswap.core.SwapConfig;
import com.ralvalor.csagent.dataswap.core.SwapManager;
import com.ralvalor.csagent.dataswap.core.communication.SwapCommunicationFactory;
import com.ralvalor.csagent.dataswap.core.communication.SwapServer;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSwapManager extends SwapManager implements SwapServer.TransferIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerSwapManager.class);
    private SwapServer server;

    public ServerSwapManager(SwapConfig swapConfig) {
        super(swapConfig);
    }

    @Override
    public SocketAddress remoteAddress() {
        return server.remoteAddress();
    }

    @Override
    public String getMode() {
        return "Server";
    }

    @Override
    public String localConnInfo() {
        return server.localInfo();
    }

    @Override
    public String remoteConnInfo() {
        return server.remoteInfo();
    }

    @Override
    public void startSwap() throws Exception {
        server = SwapCommunicationFactory.getAgentServer(getSwapConfig().getCommunicationType(), this,
                getSwapConfig().getPort(), getSwapConfig().getProperties());
        server.startServer();
    }

    @Override
    public void stopSwap() throws Exception {
        if (server != null) {
            server.stopServer();
        }
    }

    @Override
    public boolean isSwapConnected() {
        return server.isConnected();
    }

    @Override
    public void receive(TransferBean data, SwapServer.TransferSender sender) {
        // The timer covers both storing the incoming data and sending the reply.
        Timer.Context time = sendTimer.time();
        try {
            addReceiveDataListToQueue(data.getDataList());
            TransferBean tb = getServerBackDataBean();
            sender.send(tb);
            int size = tb.getDataList().size();
            // Empty replies are not recorded in the size histogram.
            if (size > 0) {
                sendHistogram.update(size);
            }
        } finally {
            time.stop();
        }
    }

    /**
     * The queue size is read once and capped. For example, with 250 queued and a max of 100, 100
     * items are sent and the retain count is 150, which makes the client ask again soon.
     */
    private TransferBean getServerBackDataBean() {
        List<Serializable> dataList = new ArrayList<>();
        int length = getSendQueue().size();
        if (length >= defaultDataCountMax) {
            length = defaultDataCountMax;
        }
        for (int i = 0; i < length; i++) {
            dataList.add(getSendQueue().poll());
        }

        TransferBean transferBean = new TransferBean();
        transferBean.setDataList(dataList);
        // Read after polling, so it counts only what is still left to send.
        transferBean.setRetainCount(getSendQueue().size());
        return transferBean;
    }
}
