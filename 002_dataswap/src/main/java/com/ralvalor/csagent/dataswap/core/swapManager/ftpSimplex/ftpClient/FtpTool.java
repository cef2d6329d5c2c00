/*
 * Wraps one Apache Commons Net FTPClient bound to a fixed host, port and account, so that other
 * code can swap whole files with an FTP server. connect opens the control connection, logs in and
 * switches to passive binary mode. pwd, cd, list, download, upload and delete then act on the
 * server's working directory until disconnect closes the session. Downloads and uploads move whole
 * files through in-memory byte arrays, and a refused transfer becomes an IOException. The
 * constructor creates the same FTPClient that every later call uses, so transfer calls belong
 * between connect and disconnect.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * <b>类名称</b>：FtpTool
 * <b>类描述</b>：ftp操作
 */
public class FtpTool {

	/* ftp主机 */
	private final String host;
	/* ftp端口 */
	private final int port;
	/* 账号 */
	private final String username;
	/* 密码 */
	private final String password;
	/* ftp客户端 */
	private FTPClient client;

	private Logger logger =  LoggerFactory.getLogger(getClass());

	public FtpTool(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		client = new FTPClient();
	}

	/**
	 * Returns the local end of the control connection, or null while not connected.
	 */
	public InetSocketAddress localAddress(){
		if(client.isConnected()){
			return new InetSocketAddress(client.getLocalAddress(),client.getLocalPort());
		}
		return null;
	}

	public String pwd() throws IOException {
		return client.printWorkingDirectory();
	}

	public void cd(String dir) throws IOException {
		client.changeWorkingDirectory(dir);
	}

	public String[] list() throws IOException {
		return client.listNames();
	}

	/**
	 * 根据文件名下载文件
	 */
	public byte[] download(String filepath) throws IOException {
		// The whole file is buffered in memory, so the returned array is as large as the remote
		// file.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// retrieveFile reports a refused transfer by returning false, not by throwing; that is
		// thrown here, so no partial or empty array is returned as the file.
		if (!client.retrieveFile(filepath,out)) {
			throw new IOException("download " + filepath + " failed: " + client.getReplyString());
		}
		return out.toByteArray();
	}

	public void delete(String file) throws IOException {
		client.deleteFile(file);
	}

	/**
	 * Returns the server end of the control connection, or null while not connected.
	 */
	public InetSocketAddress remoteAddress() {
		if(client.isConnected()){
			return new InetSocketAddress(client.getRemoteAddress(),client.getRemotePort());
		}
		return null;
	}

	/**
	 * 上传文件(文件名称[filename])
	 */
	public void upload(String filepath, byte[] data) throws IOException {
		// storeFile reports a refused upload by returning false; thrown, so the caller sends again
		if (!client.storeFile(filepath, new ByteArrayInputStream(data))) {
			throw new IOException("upload " + filepath + " failed: " + client.getReplyString());
		}
	}

	/**
	 * 连接
	 */
	public void connect() throws IOException {
		// The order matters: log in first, then choose passive mode and the file type for the
		// transfers that follow.
		client.connect(host, port);
		if(!client.login(username,password)){
			// A rejected login surfaces as IllegalArgumentException rather than IOException, so
			// callers catching only IOException will not catch it.
			throw new IllegalArgumentException("username or password is incorrect");
		}
		// In passive mode the client opens each data connection to a port the server announces,
		// rather than the server connecting back to the client.
		client.enterLocalPassiveMode();
		// Binary type sends bytes unchanged; ASCII type could rewrite line endings in the uploaded
		// or downloaded arrays.
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		// Safe to call when never connected; a failure while closing is only logged, so disconnect
		// never throws.
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				logger.error("FTPClient disconnect error!",e);
			}
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}

	public boolean isConnected(){
		return client.isConnected();
	}

}
