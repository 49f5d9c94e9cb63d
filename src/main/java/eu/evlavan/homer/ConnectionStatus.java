/*
 * Integer status codes that ConnectionManager stores and passes to its status listener.
 */
package eu.evlavan.homer;

public class ConnectionStatus
{
	public final static int UNKNOW = 0;
	public final static int CONNECTING = 1;
	public final static int FAILED = 2;
	public final static int CONNECTED = 4;
	
	public final static int AUTHORIZATION_FAILED = 16;
}
