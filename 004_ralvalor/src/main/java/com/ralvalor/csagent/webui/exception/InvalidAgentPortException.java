/*
 * Checked exception for an invalid agent port; the four standard constructors pass message and
 * cause on to Exception.
 */
package com.ralvalor.csagent.webui.exception;

public class InvalidAgentPortException extends Exception {
    public InvalidAgentPortException() {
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
