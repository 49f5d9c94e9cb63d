/*
 * Single callback delivering a RestOperation once its result is available.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.RestOperation;

public interface RestOperationListener {

	public void onOperationResult(RestOperation operation);
	
}
