/*
 * Plain mutable record of one panel's title, ID, grid size, cells and refresh flags.
 */
package eu.evlavan.homer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Panel {
	public String title;
	public boolean isFav = false;
	public String pID;
	public int rowCount;
	public int columnCount;
	/**
	 * Single calls on cells are synchronized, but iterating the list needs a lock held on the list
	 * itself.
	 */
	public List<Cell> cells = Collections.synchronizedList(new ArrayList<Cell>());
	public long lastRefreshTime;
	public boolean hasConfigured = false;
	public boolean statusRead=false;
}
