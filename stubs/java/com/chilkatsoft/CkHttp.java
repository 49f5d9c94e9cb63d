/*
 * Stand-in for Chilkat's CkHttp, which no registry serves (its native library "chilkathttp" is an
 * empty one built from stubs/native). UnlockComponent is a licence check: it always refuses. The
 * SOCKS proxy settings are kept for the proxied GET (quickGetStr, QuickGetObj).
 */
package com.chilkatsoft;

public class CkHttp {

    private String socksHostname = "";
    private int socksPort;
    private String socksUsername = "";
    private String socksPassword = "";
    private int socksVersion = 5;
    private String lastErrorText = "";

    public boolean UnlockComponent(String unlockCode) {
        lastErrorText = "Component is not unlocked: no licence";
        return false;
    }

    public void put_SocksHostname(String hostname) { socksHostname = hostname; }
    public void put_SocksPort(int port) { socksPort = port; }
    public void put_SocksUsername(String username) { socksUsername = username; }
    public void put_SocksPassword(String password) { socksPassword = password; }
    public void put_SocksVersion(int version) { socksVersion = version; }

    public String lastErrorText() {
        return lastErrorText;
    }

    /**
     * The body of a GET through the SOCKS proxy, or null on failure.
     */
    public String quickGetStr(String url) {
        CkHttpResponse response = QuickGetObj(url);
        return response == null || response.get_StatusCode() >= 400 ? null : response.bodyStr();
    }

    /**
     * A GET through the SOCKS proxy, or null on failure (see lastErrorText).
     */
    public CkHttpResponse QuickGetObj(String url) {
        lastErrorText = "Proxied GET is not available";
        return null;
    }
}
