/*
 * Runs an Apache FtpServer that only accepts uploads. DELE, MKD, RMD and RETR answer as not
 * supported, and STOR is replaced by MySTOR, which receives this server and the receiver. The
 * account map is written to a temporary properties file that a clear-text user manager loads, and
 * the file is deleted after start whether start succeeded or failed. Passive data ports are left
 * to the operating system through MyPassivePorts with an empty port set. localAddress and
 * remoteAddress stay null until code in this package sets them.
 */
package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina;

import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer.FtpReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.NotSupportedCommand;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.impl.DefaultDataConnectionConfiguration;
import org.apache.ftpserver.impl.PassivePorts;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>类名称</b>：FtpServerMina
 * <b>类描述</b>：mina 框架实现的ftp服务端
 */
public class FtpServerMina {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/** ftp服务器 */
	private FtpServer minaServer;

	/**
	 * 本地地址：ftp服务的监听地址
	 */
	private InetSocketAddress localAddress;

	/**
	 * 远端地址：ftp服务的接入地址
	 */
	private InetSocketAddress remoteAddress;

	public InetSocketAddress localAddress() {
		return localAddress;
	}

	public InetSocketAddress remoteAddress() {
		return remoteAddress;
	}

	/**
	 * Package-private, so only classes in this package can fill in the addresses that localAddress
	 * and remoteAddress report.
	 */
	void setLocalAddress(InetSocketAddress localAddress) {
		this.localAddress = localAddress;
	}

	void setRemoteAddress(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}


	/**
	 * 启动ftp服务
	 * @param port ftp端口
	 * @param receiver 数据接收回调
	 * @param users ftp 用户名和密码
	 * @throws Exception 异常
	 */
	public void start(int port, FtpReceiver receiver, Map<String, String> users) throws Exception{
		FtpServerFactory serverFactory = new FtpServerFactory();
		CommandFactoryFactory factory = new CommandFactoryFactory();

		// 控制不支持的命令
		NotSupportedCommand notSupportedCommand = new NotSupportedCommand();
		// With these four replaced, clients can neither delete, create or remove directories, nor
		// download files.
		factory.addCommand("DELE", notSupportedCommand);
		factory.addCommand("MKD", notSupportedCommand);
		factory.addCommand("RMD", notSupportedCommand);
		factory.addCommand("RETR", notSupportedCommand);
		// 控制stor命令处理方式
		factory.addCommand("STOR", new MySTOR(this, receiver));

		// The file is created before the try block so the finally clause can always delete it; if
		// creating it fails, start throws before any server exists.
		File file = map2propertiesFile(users);
		try {
			CommandFactory commandFactory = factory.createCommandFactory();
			serverFactory.setCommandFactory(commandFactory);

			//设置用户管理器
			PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
			logger.debug("ftp server account file : " + file.getAbsolutePath());
			userManagerFactory.setFile(file);
			// The clear-text encryptor compares passwords exactly as map2propertiesFile wrote
			// them, unhashed.
			userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
			serverFactory.setUserManager(userManagerFactory.createUserManager());

			ListenerFactory listenerFactory = getListenerFactory(port);
			serverFactory.addListener("default", listenerFactory.createListener());

			// Anonymous login is disabled by the first argument.
			serverFactory.setConnectionConfig(new DefaultConnectionConfig(false, 10, 0, 1, 0, 0));

			minaServer = serverFactory.createServer();
			minaServer.start();
			logger.info("Start ftp server on port: {} , accounts:{}",port,users.keySet().toString());
		} finally {
			//启动之后(成功或失败)清除ftp账号配置文件
			file.delete();
		}
	}

	/**
	 * 配置ftp监听端口，被动端口和连接空闲时间
	 * @param port ftp端口
	 * @return 配置
	 */
	private ListenerFactory getListenerFactory(int port) {
		ListenerFactory listenerFactory = new ListenerFactory();
		//设置服务器端口
		listenerFactory.setPort(port);

		//被动端口不做限制
		DataConnectionConfiguration defaults = new DataConnectionConfigurationFactory().createDataConnectionConfiguration();

		// An empty set switches MyPassivePorts to unlimited mode, so every passive data connection
		// binds to an OS-chosen port.
		PassivePorts passivePorts = new MyPassivePorts(Collections.emptySet(),true);
		DataConnectionConfiguration dataConnectionConfiguration = new DefaultDataConnectionConfiguration(defaults.getIdleTime(), defaults.getSslConfiguration(), defaults.isActiveEnabled(), defaults.isActiveIpCheck(), defaults.getActiveLocalAddress(), defaults.getActiveLocalPort(), defaults.getPassiveAddress(), passivePorts, defaults.getPassiveExernalAddress(), defaults.isImplicitSsl());
		listenerFactory.setDataConnectionConfiguration(dataConnectionConfiguration);
		return listenerFactory;
	}

	/**
	 * 生成临时账号配置文件
	 * @param accounts 用户列表
	 * @return 配置
	 * @throws IOException 异常
	 */
	private static File map2propertiesFile(final Map<String,String> accounts)throws IOException{
		// A new temp file is created on each start, prefixed "ftpSwap", readable by its owner only.
		File file = Files.createTempFile("ftpSwap", ".properties").toFile();
		Properties prop = new Properties();
		// Each account becomes four keys. For example, {"a"="p"} yields
		// ftpserver.user.a.homedirectory=., ftpserver.user.a.userpassword=p,
		// ftpserver.user.a.enableflag=true and ftpserver.user.a.writepermission=true.
		for(String one : accounts.keySet()){
			String value = accounts.get(one);
			//为帐号设置根目录
			prop.setProperty("ftpserver.user." + one + ".homedirectory",".");
			prop.setProperty("ftpserver.user." + one + ".userpassword",value);
			prop.setProperty("ftpserver.user." + one + ".enableflag", "true");
			prop.setProperty("ftpserver.user." + one + ".writepermission", "true");
		}
		FileOutputStream fileOutputStream = null;
		try{
			fileOutputStream = new FileOutputStream(file);
			prop.store(fileOutputStream,"utf-8");
		}finally{
			if(fileOutputStream != null){
				fileOutputStream.close();
			}
		}
		return file;
	}

	public void stop(){
		// Does nothing when start was never called or failed before the server was created.
		if(minaServer!= null ){
			minaServer.stop();
		}
	}

}
