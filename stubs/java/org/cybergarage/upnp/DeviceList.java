/*
 * Stand-in for CyberLink's UPnP DeviceList (no registry serves the library).
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device> {

    public Device getDevice(int n) {
        return get(n);
    }
}
