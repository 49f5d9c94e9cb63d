/*
 * Parses a proxy configuration from JSON, holding a VPN IP, a required primary CProxyServer and an
 * optional secondary one, and renders it as multi-line text.
 */
package eu.evlavan.homer.whproxy;

import org.json.JSONException;
import org.json.JSONObject;

public class CConfig {
    public long id;
    public String vpnIp;
    public CProxyServer primaryProxyServer;
    public CProxyServer secondaryProxyServer;

    static public CConfig fromJSONObject(JSONObject json) throws JSONException {
        CConfig config = new CConfig();

        config.id = json.getLong("id");

        config.vpnIp = json.getString("vpnIp");
        config.primaryProxyServer = CProxyServer.fromJSONObject(json.getJSONObject("primaryProxyServer"));

        // The secondary server is optional; when the key is absent the field stays null, which
        // toString checks.
        if(json.has("secondaryProxyServer") == true) {
            config.secondaryProxyServer = CProxyServer.fromJSONObject(json.getJSONObject("secondaryProxyServer"));
        }

        return config;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The id always prints; the other lines are added only when non-null, with each server's
        // tab-indented lines following its label.
        sb.append("id = " + id);
        if(vpnIp != null) {
            sb.append("\nvpnIp = " + vpnIp);
        }
        if(primaryProxyServer != null) {
            sb.append("\nprimary = " + primaryProxyServer.toString());
        }
        if(secondaryProxyServer != null) {
            sb.append("\nsecondary = " + secondaryProxyServer.toString());
        }
        return sb.toString();
    }
}
