/*
 * Callbacks for panels loaded or failed to load, and for an event sent from a Cell.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.Cell;

public interface PanelListener {
    public void onPanelsLoaded();

    public void onPanelsLoadFailed();

    public void onEventSent(Cell cell);
}
