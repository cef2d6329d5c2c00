/*
 * Stand-in for the PRS product's com.ralvalor.prs.authentication.PrsAuthentication, an outside
 * product of the maker's that cannot be had. Only the members the console calls; it lets every
 * connection through and makes none of the real product's decisions.
 */
package com.ralvalor.prs.authentication;

import java.util.Map;

public class PrsAuthentication {

    private final Configs configs;

    private final IAuthenticate authenticate = new IAuthenticate() {
        @Override
        public boolean authenticate(Map<String, Object> context, String ip, Integer port, String agentId, Map<String, Object> ctx) {
            return true;
        }

        @Override
        public boolean authenticate(Map<String, Object> context, String ip, Integer port, String agentId) {
            return true;
        }
    };

    public PrsAuthentication(Configs configs) throws Exception {
        this.configs = configs;
    }

    public IAuthenticate getAuthenticate() {
        return authenticate;
    }

    public void stop() {
    }
}
