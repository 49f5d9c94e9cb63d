/*
 * Integer codes for how a connection was last reached, zero meaning unknown.
 */
package eu.evlavan.homer;

public class AddressType {
    public static final int UNKNOW = 0;
    public static final int LAN = 1;
    public static final int WAN = 2;
    public static final int PROXY = 3;
}
