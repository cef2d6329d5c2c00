/*
 * Unchecked exception type whose four constructors pass an optional message and cause unchanged to
 * RuntimeException, so callers need not declare it.
 */
package com.ralvalor.csagent.engine.exception;

public class AgentRouteException extends RuntimeException {
    public AgentRouteException() {
    }

    public AgentRouteException(String message) {
        super(message);
    }

    public AgentRouteException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentRouteException(Throwable cause) {
        super(cause);
    }
}
