/*
 * Stand-in for the PRS product's com.ralvalor.prs.authentication.IAuthenticate, an outside product
 * of the maker's that cannot be had. Only the members the console calls.
 */
package com.ralvalor.prs.authentication;

import java.util.Map;

public interface IAuthenticate {

    /**
     * TCP connections (agent type 1).
     */
    boolean authenticate(Map<String, Object> context, String ip, Integer port, String agentId, Map<String, Object> ctx);

    /**
     * HTTP requests (agent type 2).
     */
    boolean authenticate(Map<String, Object> context, String ip, Integer port, String agentId);
}
