/*
 * Paired callbacks marking a request being sent and a request returning.
 */
package eu.evlavan.homer.listener;

public interface RequestListener {

	public void requestSent();
	
	public void requestReturned();
	
}
