/*
 * Stand-in for CyberLink's UPnP SearchResponseListener (no registry serves the library).
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {
    void deviceSearchResponseReceived(SSDPPacket packet);
}
