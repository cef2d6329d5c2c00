/*
 * Stand-in for the PRS product's com.ralvalor.prs.authentication.Consts, an outside product of
 * the maker's that cannot be had. Only the members the console calls.
 */
package com.ralvalor.prs.authentication;

public class Consts {

    public enum AuthenticationType {
        CSAGENT
    }
}
