/*
 * Holds the four strings of the openApp argument. Nothing here assigns the fields, so each is null
 * unless filled reflectively.
 */
package com.zalrevio.plugin.app_availability;

/**
 * openApp argument: {pkgName, atyName, token, extra}.
 */
public class OpenAppRequest {
    private String pkgName;
    private String atyName;
    private String token;
    private String extra;

    public String getPkgName() {
        return pkgName;
    }

    public String getAtyName() {
        return atyName;
    }

    public String getToken() {
        return token;
    }

    public String getExtra() {
        return extra;
    }
}
