package eu.evlavan.homer.search;

import eu.evlavan.homer.Connection;

public interface SearchListener {
	public void onConnectionFound(Connection connection);
	
	public void onConnectionRemoved(Connection connection);
}
