/*
 * Constants shared with Socks5Socket: negative codes passed to error listeners, SOCKS5 command
 * bytes for CONNECT and UDP ASSOCIATE, and a debug flag.
 */
package com.miravel.socks5;

public interface Socks5Interface {

	public static final int ERROR_INVALID_SOCKS5 = -1;
	public static final int ERROR_INVALID_AUTH = -2;
	public static final int ERROR_INVALID_DSTCONN = -3;
	
	public static final byte CONN_TYPE_TCP = 0x01;
	public static final byte CONN_TYPE_UDP = 0x03;
	
	
	public static final Boolean DebugableSocks = false;
	
}
