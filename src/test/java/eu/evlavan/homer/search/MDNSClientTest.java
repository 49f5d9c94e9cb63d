/*
 * Feeds MDNSClient resolved service events directly, with no network, and checks which become
 * connections and with what fields. resolved() builds a service of type _wiho._tcp.local. on port
 * 443 whose text properties carry a fixed UUID, a friendly name and, when given, an IP address.
 */
package eu.evlavan.homer.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDNSClientTest {

    private static ServiceEvent resolved(String friendlyName, String ip) {
        Map<String, String> properties = new HashMap<>();
        properties.put("UUID", "villa");
        properties.put("friendlyName", friendlyName);
        if (ip != null)
            properties.put("IP", ip);
        final ServiceInfo info = ServiceInfo.create("_wiho._tcp.local.", "WiHome", 443, 0, 0, properties);
        // ServiceEvent is abstract, so an anonymous subclass answers every query from the one
        // ServiceInfo; no JmDNS instance exists here, hence getDNS gives null.
        return new ServiceEvent(info) {
            public JmDNS getDNS() { return null; }
            public String getType() { return info.getType(); }
            public String getName() { return info.getName(); }
            public ServiceInfo getInfo() { return info; }
            public ServiceEvent clone() { return this; }
        };
    }

    @Test
    public void takesTheNameBetweenTheBracketsOfTheFriendlyName() {
        final List<Connection> found = new ArrayList<>();
        // Starting a search installs the listener that collects found connections; removals are
        // ignored.
        MDNSClient.INSTANCE.searchForHomer(new SearchListener() {
            public void onConnectionFound(Connection connection) {
                found.add(connection);
            }

            public void onConnectionRemoved(Connection connection) {
            }
        });
        // The name is the text between the brackets, with "WiHome" and "v2" dropped, and the
        // address comes from the IP property.
        MDNSClient.INSTANCE.serviceResolved(resolved("WiHome [Villa Rosa] v2", "192.0.2.7"));
        // An event without an IP property is not reported.
        MDNSClient.INSTANCE.serviceResolved(resolved("WiHome [Garage]", null));
        MDNSClient.INSTANCE.stopSearching();

        assertEquals(1, found.size());
        assertEquals("Villa Rosa", found.get(0).name);
        assertEquals("192.0.2.7", found.get(0).lanAddress);
        assertEquals("villa", found.get(0).deviceUUID);
        // Connections from this client carry the mDNS flag.
        assertTrue(found.get(0).mdnsConnection);
    }
}
