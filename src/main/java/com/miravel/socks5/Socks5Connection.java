/*
 * Mutable holder for the six values a Socks5Socket needs: proxy host, port, user and password, and
 * the destination host and port asked of the proxy. Nothing is checked; unset fields stay null or
 * 0, so callers set all six first, as the test's connection helper does.
 */
package com.miravel.socks5;

/**
 * Where a Socks5Socket connects: the proxy with its login, and the destination behind it.
 */
public class Socks5Connection {

    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPass;
    private String dstHost;
    private int dstPort;

    public String getProxyHost() { return proxyHost; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }

    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

    public String getProxyUser() { return proxyUser; }
    public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }

    public String getProxyPass() { return proxyPass; }
    public void setProxyPass(String proxyPass) { this.proxyPass = proxyPass; }

    public String getDstHost() { return dstHost; }
    public void setDstHost(String dstHost) { this.dstHost = dstHost; }

    public int getDstPort() { return dstPort; }
    public void setDstPort(int dstPort) { this.dstPort = dstPort; }
}
