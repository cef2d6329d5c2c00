package com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServerMina;

import com.ralvalor.csagent.dataswap.core.swapManager.ftpSimplex.ftpServer.FtpReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.impl.LocalizedFtpReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>类名称</b>：MySTOR
 * <b>类描述</b>：STOR 命令处理：上传的文件不写入磁盘，读入内存后交给 FtpReceiver
 */
public class MySTOR extends AbstractCommand {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final FtpServerMina ftpServerMina;

	private final FtpReceiver receiver;

	public MySTOR(FtpServerMina ftpServerMina, FtpReceiver receiver) {
		this.ftpServerMina = ftpServerMina;
		this.receiver = receiver;
	}

	@Override
	public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		try {
			String fileName = request.getArgument();
			if (fileName == null) {
				session.write(LocalizedFtpReply.translate(session, request, context,
						FtpReply.REPLY_501_SYNTAX_ERROR_IN_PARAMETERS_OR_ARGUMENTS, "STOR", null));
				return;
			}
			// 记录ftp服务的监听地址和接入地址
			ftpServerMina.setLocalAddress((InetSocketAddress) session.getLocalAddress());
			ftpServerMina.setRemoteAddress((InetSocketAddress) session.getRemoteAddress());

			session.write(LocalizedFtpReply.translate(session, request, context,
					FtpReply.REPLY_150_FILE_STATUS_OKAY, "STOR", fileName));

			DataConnection dataConnection;
			try {
				dataConnection = session.getDataConnection().openConnection();
			} catch (Exception e) {
				logger.debug("can not open data connection", e);
				session.write(LocalizedFtpReply.translate(session, request, context,
						FtpReply.REPLY_425_CANT_OPEN_DATA_CONNECTION, "STOR", fileName));
				return;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				dataConnection.transferFromClient(session.getFtpletSession(), out);
			} catch (IOException e) {
				logger.debug("transfer aborted", e);
				session.write(LocalizedFtpReply.translate(session, request, context,
						FtpReply.REPLY_426_CONNECTION_CLOSED_TRANSFER_ABORTED, "STOR", fileName));
				return;
			}

			receiver.onFileReceive(fileName, out.toByteArray());
			session.write(LocalizedFtpReply.translate(session, request, context,
					FtpReply.REPLY_226_CLOSING_DATA_CONNECTION, "STOR", fileName));
		} finally {
			session.resetState();
			session.getDataConnection().closeDataConnection();
		}
	}
}
