/*
 * Checked exception for an invalid agent description. Its four constructors pass the message and
 * cause straight to Exception.
 */
package com.ralvalor.csagent.agentServer.exception;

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
