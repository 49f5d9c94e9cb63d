package eu.evlavan.homer.listener;

/**
 * onStateChanged receives both the new and the previous state as plain ints.
 */
public interface NetworkStateListener {

	public void onLANAddressLost();
	
	public void onWiFiConnected();
	
	public void onNetworkOK();
	
	public void onStateChanged(int newState, int lastState);
	
}
