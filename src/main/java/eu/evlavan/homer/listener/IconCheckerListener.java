package eu.evlavan.homer.listener;

import java.util.ArrayList;

/**
 * Delivers the number of icons missing from the cache, and their list.
 */
public interface IconCheckerListener {
	void onIconCheck(int unavailableIcons, ArrayList<String> missingIcons);
}
