/*
 * Checked exception for an invalid agent port. Each constructor forwards its message and cause
 * unchanged to Exception.
 */
package com.ralvalor.csagent.agentServer.exception;

public class InvalidAgentPortException extends Exception {

	public InvalidAgentPortException() {
		super();
	}

	public InvalidAgentPortException(String message) {
		super(message);
	}

	public InvalidAgentPortException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidAgentPortException(Throwable cause) {
		super(cause);
	}

}
