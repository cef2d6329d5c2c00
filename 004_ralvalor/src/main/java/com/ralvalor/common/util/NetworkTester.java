package com.ralvalor.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络连通性测试：直连、经socks代理连接、ftp登录、jdbc连接，以及本地端口是否可用
 */
public class NetworkTester {

    private static final Logger logger = LoggerFactory.getLogger(NetworkTester.class);

    /**
     * True when a TCP connection to host:port opens within timeoutMillis.
     */
    public static boolean connectDirectTest(String host, int port, int timeoutMillis) {
        return connect(new Socket(), new InetSocketAddress(host, port), timeoutMillis);
    }

    /**
     * Same as connectDirectTest, but through the SOCKS proxy at proxyHost:proxyPort; the proxy
     * resolves the host.
     */
    public static boolean connectProxyTest(String host, int port, int timeoutMillis, String proxyHost, Integer proxyPort) {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
        return connect(new Socket(proxy), InetSocketAddress.createUnresolved(host, port), timeoutMillis);
    }

    private static boolean connect(Socket socket, InetSocketAddress address, int timeoutMillis) {
        try {
            socket.connect(address, timeoutMillis);
            return true;
        } catch (IOException e) {
            logger.info("connect {} failure : {}", address, e.getMessage());
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("close socket error", e);
            }
        }
    }

    /**
     * True when the ftp server at host:port accepts the login.
     */
    public static boolean connectFtpTest(String host, int port, String username, String password) {
        FTPClient client = new FTPClient();
        try {
            client.connect(host, port);
            boolean login = client.login(username, password);
            if (login) {
                client.logout();
            }
            return login;
        } catch (IOException e) {
            logger.info("ftp {}:{} login failure : {}", host, port, e.getMessage());
            return false;
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
                logger.debug("ftp disconnect error", e);
            }
        }
    }

    /**
     * Opens a connection with the given driver and account, and closes it at once. Returns (true,
     * null) when it opens, (false, the error message) when it does not.
     */
    public static Tuple<Boolean, String> isOracleJdbcAvailable(String url, String driver, String username, String password) {
        try {
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(url, username, password);
            connection.close();
            return new Tuple<Boolean, String>(true, null);
        } catch (Exception e) {
            logger.info("jdbc {} not available : {}", url, e.getMessage());
            return new Tuple<Boolean, String>(false, e.getMessage());
        }
    }

    /**
     * True when nothing listens on the local port, so a server can bind it.
     */
    public static boolean isLocalPortAvailable(int port) {
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
