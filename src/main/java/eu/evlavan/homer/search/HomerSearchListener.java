/*
 * Receives the list of Connections collected when a device search ends.
 */
package eu.evlavan.homer.search;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;

public interface HomerSearchListener {
    public void onSearchFinished(ArrayList<Connection> connections);
}
