/*
 * Checked exception for rejected agent descriptions; its four constructors only pass message and
 * cause on to Exception.
 */
package com.ralvalor.csagent.webui.exception;

/**
 * 非法代理信息异常
 */
public class InvalidAgentDescException extends Exception {
	public InvalidAgentDescException() {
		super();
	}

	public InvalidAgentDescException(String message) {
		super(message);
	}

	public InvalidAgentDescException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidAgentDescException(Throwable cause) {
		super(cause);
	}
}
