package eu.evlavan.homer.listener;

import java.util.ArrayList;

/**
 * Delivers, for one panel index, the strings listed in removeIcons.
 */
public interface IconCheckerListener {
	void onIconCheck(int panelIndex, ArrayList<String> removeIcons);
}
