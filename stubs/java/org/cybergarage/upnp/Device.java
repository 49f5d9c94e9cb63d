/*
 * Stand-in for CyberLink's UPnP Device (no registry serves the library): a root device found by
 * ControlPoint, with the fields of its description that UPnPClient reads.
 */
package org.cybergarage.upnp;

public class Device {

    private final String location;
    private final String udn;
    private final String friendlyName;
    private final String serialNumber;

    Device(String location, String udn, String friendlyName, String serialNumber) {
        this.location = location;
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
    }

    public String getLocation() { return location; }
    public String getUDN() { return udn; }
    public String getFriendlyName() { return friendlyName; }
    public String getSerialNumber() { return serialNumber; }
}
