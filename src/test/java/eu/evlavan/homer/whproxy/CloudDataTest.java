/*
 * Checks the JSON mapping of the cloud data types CConfig, CServer and CAccount, and the swap and
 * reset rules of ProxySetting. The JSON uses single quotes, which the org.json JSONObject parser
 * accepts.
 */
package eu.evlavan.homer.whproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CloudDataTest {

    /**
     * A complete proxy object, reused as the primary in each config.
     */
    private static final String PROXY = "{'id':1,'name':'p1','externalIp':'127.0.0.2','socksPort':1080}";

    @Test
    public void configParsesItsProxiesAndTheSecondaryMayBeMissing() throws JSONException {
        CConfig config = CConfig.fromJSONObject(new JSONObject("{'id':7,'vpnIp':'10.8.0.6','primaryProxyServer':" + PROXY
                + ",'secondaryProxyServer':{'id':2,'name':'p2','externalIp':'127.0.0.3','socksPort':1081}}"));
        assertEquals("10.8.0.6", config.vpnIp);
        assertEquals("127.0.0.2", config.primaryProxyServer.externalIp);
        assertEquals(1081, config.secondaryProxyServer.socksPort);

        // Without secondaryProxyServer the config still parses and its secondary is null.
        assertNull(CConfig.fromJSONObject(new JSONObject("{'id':7,'vpnIp':'10.8.0.6','primaryProxyServer':" + PROXY + "}"))
                .secondaryProxyServer);
    }

    @Test(expected = JSONException.class)
    public void configWithoutPrimaryProxyIsRefused() throws JSONException {
        // A missing primaryProxyServer makes parsing throw JSONException.
        CConfig.fromJSONObject(new JSONObject("{'id':7,'vpnIp':'10.8.0.6'}"));
    }

    @Test
    public void serverStateComesFromItsVpnStatusAndSurvivesItsOwnJson() throws JSONException {
        // isActive comes from the nested vpnConnectionStatus object and is false when that object
        // is absent; localIP, also absent here, reads as an empty string.
        CServer server = CServer.fromJSONObject(new JSONObject("{'id':3,'name':'Villa','uuid':'u1','vpnConnectionStatus':{'isActive':true}}"));
        assertTrue(server.isActive);
        assertEquals("", server.localIP);
        // Writing the server out with toJSONString and parsing it back keeps isActive true.
        assertTrue(CServer.fromJSONObject(new JSONObject(server.toJSONString())).isActive);
        assertFalse(CServer.fromJSONObject(new JSONObject("{'id':3,'name':'Villa','uuid':'u1'}")).isActive);
    }

    @Test
    public void accountIsSentUnderAccountAndReadWithoutAlias() throws JSONException {
        // The account JSON has no alias, which reads as an empty string; toJSONObject nests the
        // account's fields under an "account" key.
        CAccount account = CAccount.fromJSONObject(new JSONObject(
                "{'id':5,'email':'a@b.cz','password':'','active':true,'isAdmin':false,'language':0}"));
        assertEquals("", account.alias);
        assertEquals(5, account.toJSONObject().getJSONObject("account").getLong("id"));
    }

    @Test
    public void proxiesSwapOnlyWithASecondaryAndResetKeepsTheOrder() {
        ProxySetting setting = new ProxySetting();
        setting.primaryProxyIp = "127.0.0.2";
        setting.primaryProxyPort = 1080;
        // With no secondary set, swapping changes nothing and leaves the swapped flag off.
        setting.swapServers();
        assertFalse(setting.serverSwapped());
        assertEquals("127.0.0.2", setting.primaryProxyIp);

        setting.secondaryProxyIp = "127.0.0.3";
        setting.secondaryProxyPort = 1081;
        // With both set, swapping exchanges addresses and ports and sets the flag.
        setting.swapServers();
        assertTrue(setting.serverSwapped());
        assertEquals("127.0.0.3", setting.primaryProxyIp);
        assertEquals(1081, setting.primaryProxyPort);
        assertEquals("127.0.0.2", setting.secondaryProxyIp);
        setting.reset();
        assertFalse(setting.serverSwapped());
        assertEquals("127.0.0.3", setting.primaryProxyIp);
    }
}
