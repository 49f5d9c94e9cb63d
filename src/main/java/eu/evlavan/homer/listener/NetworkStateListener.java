package eu.evlavan.homer.listener;

/**
 * onStateChanged receives both the previous and the new state as plain ints.
 */
public interface NetworkStateListener {

	public void onLANAddressLost();
	
	public void onWiFiConnected();
	
	public void onNetworkOK();
	
	public void onStateChanged(int oldState, int newState);
	
}
