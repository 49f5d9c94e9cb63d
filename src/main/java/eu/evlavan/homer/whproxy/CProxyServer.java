/*
 * Holds one proxy server's id, name, external IP and SOCKS port parsed from JSON; all four keys
 * are required, and a missing one throws JSONException.
 */
package eu.evlavan.homer.whproxy;

import org.json.JSONException;
import org.json.JSONObject;

public class CProxyServer {
    public long id;
    public String name;
    public String externalIp;
    public int socksPort;

    static public CProxyServer fromJSONObject(JSONObject json) throws JSONException {
        CProxyServer proxyServer = new CProxyServer();

        proxyServer.id = json.getLong("id");
        proxyServer.name = json.getString("name");
        proxyServer.externalIp = json.getString("externalIp");
        proxyServer.socksPort = json.getInt("socksPort");

        return proxyServer;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each line starts with a newline and a tab so the result nests under a label, as in
        // CConfig.toString; the port always prints.
        if(name != null) {
            sb.append("\n\tname = " + name);
        }
        if(externalIp != null) {
            sb.append("\n\texternalIp = " + externalIp);
        }
        sb.append("\n\tport = " + socksPort);

        return sb.toString();
    }
}
