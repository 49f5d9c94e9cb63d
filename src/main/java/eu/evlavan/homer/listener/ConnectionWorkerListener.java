/*
 * Callback receiving the RestOperation a connection worker has finished.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.RestOperation;

public interface ConnectionWorkerListener {
	public void connectionWorkerFinished(RestOperation operation);
}
