package eu.evlavan.homer.listener;

/**
 * Both callbacks identify the connection by its list position, not by object.
 */
public interface ConnectionStatusListener {

	public void onStatusChanged(int position, int status);
	
	public void onAddressTypeChanged(int position, int type);
	
}
