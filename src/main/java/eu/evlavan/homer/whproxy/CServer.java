/*
 * Reads and writes a server record as JSON, flattening the nested vpnConnectionStatus object into
 * the isActive field and building it again on output.
 */
package eu.evlavan.homer.whproxy;

import org.json.JSONException;
import org.json.JSONObject;

public class CServer {
    public long id;
    public String name;
    public String uuid;
    public String localIP;
    public boolean isActive;

    public static CServer fromJSONObject(JSONObject jsonObject) throws JSONException {
        CServer cServer = new CServer();

        cServer.id = jsonObject.getLong("id");
        cServer.name = jsonObject.getString("name");
        cServer.uuid = jsonObject.getString("uuid");

        // localIP is optional and defaults to the empty string; id, name and uuid are required.
        cServer.localIP = jsonObject.optString("localIP", "");

        // isActive stays false when vpnConnectionStatus or its isActive key is missing.
        if(jsonObject.optJSONObject("vpnConnectionStatus") != null) {
            cServer.isActive = jsonObject.getJSONObject("vpnConnectionStatus").optBoolean("isActive", false);
        }

        return cServer;
    }

    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("uuid", uuid);
            JSONObject vpnConnectionStatus = new JSONObject();
            vpnConnectionStatus.put("isActive", isActive);
            jsonObject.put("vpnConnectionStatus", vpnConnectionStatus);
            jsonObject.put("localIP", localIP);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
