/*
 * Callbacks for a Connection's proxy configuration succeeding or failing with a code, and a
 * resend-activation result code.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.Connection;

public interface ProxyConfigurationListener {
    public void onConfigurationDone(Connection connection);

    public void onConfigurationFailed(Connection connection, int code);

    public void onResendActivationResult(int code);
}
