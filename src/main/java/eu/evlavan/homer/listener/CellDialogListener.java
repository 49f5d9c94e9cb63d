/*
 * Callbacks for a dialog editing a Cell: value changed, and dialog closed.
 */
package eu.evlavan.homer.listener;

import eu.evlavan.homer.Cell;

public interface CellDialogListener {
    public void onDialogValueChanged(Cell cell);

    public void onDialogClosed(Cell cell);
}
