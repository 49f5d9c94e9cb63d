/*
 * Stand-in for CyberLink's SSDPPacket (no registry serves the library): one SSDP message, an HTTP
 * head over UDP, and its header values.
 */
package org.cybergarage.upnp.ssdp;

import java.nio.charset.StandardCharsets;

public class SSDPPacket {

    private final String text;

    public SSDPPacket(byte[] data, int length) {
        text = new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * The value of a header, matched without regard to case, or "" when it is absent.
     */
    public String getHeaderValue(String name) {
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return line.substring(colon + 1).trim();
        }
        return "";
    }

    public String getLocation() {
        return getHeaderValue("LOCATION");
    }
}
