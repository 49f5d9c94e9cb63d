/*
 * Status bar callbacks: a Connection swiped away, or the bar clicked.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.Connection;

public interface StatusBarListener {
	public void onConnectionSwiped(Connection conn);

	public void onStatusBarClick();
}
