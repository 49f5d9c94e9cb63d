/*
 * Holds proxy connection settings and lets the primary and secondary servers trade places,
 * recording whether that happened.
 */
package eu.evlavan.homer.whproxy;

public class ProxySetting {
    public String url = "";
    public String primaryProxyIp = "";
    public long primaryProxyPort = 0L;
    public String secondaryProxyIp = "";
    public long secondaryProxyPort = 0L;
    public String proxyLogin = "";
    public String proxyPassword = "";
    public String proxyAlias = "";

    private boolean swapped = false;

    public void swapServers() {
        // Swaps only when a secondary exists, meaning a non-empty IP and a non-zero port; a second
        // call swaps back, but swapped stays true.
        if(secondaryProxyIp.length() != 0 && secondaryProxyPort != 0) {
            String tmpString;
            long tmpLong;

            tmpString = primaryProxyIp;
            primaryProxyIp = secondaryProxyIp;
            secondaryProxyIp = tmpString;

            tmpLong = primaryProxyPort;
            primaryProxyPort = secondaryProxyPort;
            secondaryProxyPort = tmpLong;

            swapped = true;
        }
    }

    public boolean serverSwapped() {
        return swapped;
    }

    /**
     * Clears only the flag; the server order is left as it is.
     */
    public void reset() {
        swapped = false;
    }

}
