package eu.evlavan.homer.listener;

/**
 * Both callbacks pass the new value first and the previous one second.
 */
public interface ConnectionStatusListener {

	public void onStatusChanged(int status, int lastStatus);
	
	public void onAddressTypeChanged(int addressType, int lastAddressType);
	
}
