/*
 * REST client callbacks: a HomerInfo system status, an operation result given as an int code plus
 * variable data, or a failed RestOperation.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.HomerInfo;
import eu.evlavan.homer.RestOperation;

public interface RestClientListener {
    public void systemStatusResult(HomerInfo info);

    public void restOperationResult(int operation, Object... data);

    public void restOperationFailed(RestOperation operation);
}
