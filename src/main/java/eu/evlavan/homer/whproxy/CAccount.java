/*
 * Maps an account between org.json objects and public fields, reading a flat object and writing
 * one nested under an account key.
 */
package eu.evlavan.homer.whproxy;

import org.json.JSONException;
import org.json.JSONObject;

public class CAccount {
    public long id;
    public String email;
    public String password;
    public boolean active = false;
    public boolean isAdmin = false;
    public int language = 0;
    public String alias = "";

    static public CAccount fromJSONObject(JSONObject json) throws JSONException {
        CAccount account = new CAccount();

        // The get calls throw JSONException when a key is missing or mistyped, so every field
        // except alias is required.
        account.id = json.getLong("id");
        account.email = json.getString("email");
        account.password = json.getString("password");
        account.active = json.getBoolean("active");
        account.isAdmin = json.getBoolean("isAdmin");
        account.language = json.getInt("language");
        account.alias = json.optString("alias",  "");

        return account;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject account = new JSONObject();
        account.put("id", id);
        account.put("email", email);
        account.put("password", password);
        account.put("active", active);
        account.put("isAdmin", isAdmin);
        account.put("language", language);

        // The output has the shape {"account": {...}}, unlike the flat object that fromJSONObject
        // reads.
        JSONObject container = new JSONObject();
        container.put("account", account);
        return container;
    }
}
