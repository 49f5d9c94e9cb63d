/*
 * Keeps an in-memory list of saved server connections that mirrors a SQLite `connections` table,
 * along with per-device proxy settings in a `proxy` table keyed by deviceUUID. The constructor
 * loads every row and then each connection's proxy, and reload repeats that load. Each database
 * method calls openDatabase, runs its statement and calls closeDatabase, so no handle stays open
 * between calls. It also holds the selected connection, the connection status and the address
 * type. A listener is told about status and address changes only when the value actually differs.
 * Stored rows are keyed by their generated id, and several methods skip their SQL when id is 0.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.ConnectionStatusListener;
import eu.evlavan.homer.whproxy.ProxySetting;

import java.util.ArrayList;
import java.util.Calendar;

public class ConnectionManager
{
	/**
	 * Holds a ConnectionStatus constant and starts at UNKNOW; setConnectionStatus moves the old
	 * value into previousStatus.
	 */
	private int status = ConnectionStatus.UNKNOW;
	private int previousStatus = ConnectionStatus.UNKNOW;

	/**
	 * -1 means no address type has been set yet, so the first real value always counts as a change
	 * and reaches the listener.
	 */
	private int previousAddressType = -1;
	private int addressType = -1;	
	
	/**
	 * Opened lazily by openDatabase and closed again after each operation, so it may be null or
	 * closed between calls.
	 */
	private SQLiteDatabase db;

	private ConnectionStatusListener connectionListener = null;
	
	private final Context context;
	/**
	 * The same list object is returned by getConnections, so callers see every add, remove and
	 * reload.
	 */
	private final ArrayList<Connection> connections;	
	/**
	 * Set by connect and cleared by clearCurrentConnection; pause writes it back to the database.
	 */
	private Connection currentConnection;
	
	public ConnectionManager(Context context)
	{
		this.context = context;
		connections = new ArrayList<Connection>();	

		// Loading here means the lookup and duplicate-check methods work as soon as the manager is
		// built.
		loadConnections();
	}

	public void clearCurrentConnection()
	{
		currentConnection = null;
	}
	
	/**
	 * With autoconfigure true the connection is inserted without the duplicate checks; with false
	 * the checked overload decides.
	 */
	public void addConnection(Connection connection, boolean autoconfigure)
	{
		if (autoconfigure)
		{
			openDatabase();
			connections.add(connection);
			
			// The column order here must match the bind indexes 1 to 17; lastConnection is not
			// inserted here and is written later by connect.
			String query = "INSERT INTO `connections` (`name`, `lanAddress`, `wanAddress`, `password`, `color`, `favpanels`, `upnpEnabled`, `lastPanelId`, `homerVersion`, `deviceUUID`, `projectVersion`, `associatedWiFi`, `autoConnect`, `workWithFavorites`, `remoteAccessMode`, `proxySupport`, `resourcesVersion`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement statement = db.compileStatement(query);
	    	statement.bindString(1, connection.name);
	    	statement.bindString(2, connection.lanAddress);
	    	statement.bindString(3, connection.wanAddress);
	    	statement.bindString(4, connection.password);
	    	statement.bindLong(5, connection.color);
	    	statement.bindString(6, connection.getFavPanels());
	    	statement.bindLong(7, connection.upnpEnabled ? 1 : 0);
	    	statement.bindString(8, connection.lastPanelID);
	    	statement.bindString(9, connection.homerVersion);
	    	statement.bindString(10, connection.deviceUUID);
	    	statement.bindLong(11, connection.projectVersion);
	    	statement.bindString(12, connection.associatedWiFi);
	    	statement.bindLong(13, connection.autoConnect ? 1 : 0);
	    	statement.bindLong(14, connection.workWithFavorites ? 1 : 0);
	    	statement.bindLong(15, connection.remoteAccessMode.getValue());
	    	statement.bindLong(16, connection.proxySupport ? 1 : 0);
	    	statement.bindString(17, connection.resourcesVersion);
	    	
			// executeInsert returns the new row id, or -1 if the insert fails; the id is stored on
			// the same object already in the list and keys every later UPDATE and DELETE.
			connection.id = statement.executeInsert();
			
			closeDatabase();
		}
		else
		{
			addConnection(connection);
		}
	}
	
	public void addConnection(Connection connection)
	{
		// Don't add similar connections
		if((connection.deviceUUID.length() > 0 && hasSimilarConnection(connection.deviceUUID)))
			return;

		if (hasSimilarConnection(connection))
			return;
		
		openDatabase();
		connections.add(connection);
		
		String query = "INSERT INTO `connections` (`name`, `lanAddress`, `wanAddress`, `password`, `color`, `favpanels`, `upnpEnabled`, `lastPanelId`, `homerVersion`, `deviceUUID`, `projectVersion`, `associatedWiFi`, `autoConnect`, `workWithFavorites`, `remoteAccessMode`, `proxySupport`, `resourcesVersion`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		SQLiteStatement statement = db.compileStatement(query);
    	statement.bindString(1, connection.name);
    	statement.bindString(2, connection.lanAddress);
    	statement.bindString(3, connection.wanAddress);
    	statement.bindString(4, connection.password);
    	statement.bindLong(5, connection.color);
    	statement.bindString(6, connection.getFavPanels());
    	statement.bindLong(7, connection.upnpEnabled ? 1 : 0);
    	statement.bindString(8, connection.lastPanelID);
    	statement.bindString(9, connection.homerVersion);
    	statement.bindString(10, connection.deviceUUID);
    	statement.bindLong(11, connection.projectVersion);
    	statement.bindString(12, connection.associatedWiFi);
    	statement.bindLong(13, connection.autoConnect ? 1 : 0);
    	statement.bindLong(14, connection.workWithFavorites ? 1 : 0);
    	statement.bindLong(15, connection.remoteAccessMode.getValue());
    	statement.bindLong(16, connection.proxySupport ? 1 : 0);
    	statement.bindString(17, connection.resourcesVersion);
    	
		connection.id = statement.executeInsert();
		
		closeDatabase();
	}
	
	/**
	 * Finds the stored connection by deviceUUID; if there is none, the connection is inserted
	 * unchecked. Otherwise only the address fields and the remote access mode of the stored row
	 * change, then any proxy is rewritten and the list is reloaded.
	 */
	public void updateConnection(Connection connection)
	{
		Connection existingConnection = getConnection(connection.deviceUUID);		
		if (existingConnection == null)
		{
			// create new connection
			addConnection(connection, true);
			return;
		}
		else
		{
			// merge entered settings with existing
			openDatabase();
			
			// A connection that was never inserted has id 0 and has no row to update, so only the
			// proxy step and reload run.
			if (existingConnection.id != 0)
			{
				SQLiteStatement statement;
				// When the caller's lastAddressType is LAN both addresses are written; otherwise
				// only wanAddress is, and the stored lanAddress stays as it was.
				if (connection.lastAddressType == AddressType.LAN)
				{
			    	statement = db.compileStatement("UPDATE `connections` SET `lanAddress` = ?, `wanAddress` = ?, `remoteAccessMode` = ? WHERE `id` = ?");
			    	statement.bindString(1, connection.lanAddress);
			    	statement.bindString(2, connection.wanAddress);
			    	// An incoming DISABLED keeps the stored mode. If the stored mode is X and
			    	// DISABLED comes in, X is written back; any other incoming mode replaces X.
			    	statement.bindLong(3, connection.remoteAccessMode == ServerRemoteAccessMode.DISABLED ? 
			    			existingConnection.remoteAccessMode.getValue() : connection.remoteAccessMode.getValue());
			    	statement.bindLong(4, existingConnection.id);
				}
				else
				{
			    	statement = db.compileStatement("UPDATE `connections` SET `wanAddress` = ?, `remoteAccessMode` = ? WHERE `id` = ?");
			    	statement.bindString(1, connection.wanAddress);
			    	statement.bindLong(2, connection.remoteAccessMode == ServerRemoteAccessMode.DISABLED ? 
			    			existingConnection.remoteAccessMode.getValue() : connection.remoteAccessMode.getValue());			    	
			    	statement.bindLong(3, existingConnection.id);
				}
				
				statement.execute();

			}
			closeDatabase();
			
			// A null proxySetting leaves the stored proxy row alone here; only updateProxySetting
			// removes it.
			if (connection.proxySetting != null)
			{
				createProxySetting(connection);
			}
			
			// Reload replaces every Connection object in the list, so references held elsewhere,
			// such as currentConnection, keep pointing at the old objects.
			reload();
		}
	}

	public boolean hasSimilarConnection(Connection connection)
	{
		for (Connection conn : connections)
		{
			// Both the LAN address and the name must match, each ignoring case.
			if (connection.lanAddress.equalsIgnoreCase(conn.lanAddress)
				&& connection.name.equalsIgnoreCase(conn.name))
				return true;
		}

		return false;
	}
	
	public boolean hasSimilarConnection(String deviceUUID)
	{
		for (Connection conn : connections)
		{
			// This is an exact, case-sensitive match, so an empty string matches any listed
			// connection without a UUID.
			if (conn.deviceUUID.equals(deviceUUID))
				return true;
		}

		return false;
	}
	
	/**
	 * A null argument just clears the current connection. Otherwise the current time in epoch
	 * milliseconds is recorded, which getDefaultConnection and getLastConnectionInNetwork compare.
	 */
	public void connect(Connection connection)
	{
		this.currentConnection = connection;
		if (currentConnection != null)
		{
			openDatabase();

			connection.lastConnectionTime = Calendar.getInstance().getTime().getTime();
					
			// For an unsaved connection the timestamp stays only in memory and is lost on reload.
			if (connection.id != 0)
			{
				String query = "UPDATE `connections` SET `lastConnection` = ? WHERE `id` = ?";
		    	SQLiteStatement statement = db.compileStatement(query);
		    	statement.bindLong(1, connection.lastConnectionTime);
		    	statement.bindLong(2, connection.id);
		    					
				// Execute the query
				statement.execute();
			}
	
			closeDatabase();
		}
	}
		
	/**
	 * Checks the Wi-Fi network only; other network types give false.
	 */
	public boolean isWifiConnected()
	{
		ConnectivityManager conManager =
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
 		return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * True for any connected active network, whatever its type; false when the service is
	 * unavailable.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			NetworkInfo activeNet = cm.getActiveNetworkInfo();
			if (activeNet != null && activeNet.isConnected())
				return true;
		}		
		return false;
	}
	
	private void openDatabase()
	{
		// Reuses a handle that is still open and builds a new helper only when there is none.
		if (db == null || !db.isOpen())
		{
			DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
			db = dbHelper.getWritableDatabase();
		}
	}
		
	private void closeDatabase()
	{
		if (db != null && db.isOpen())
		{
			db.close();
		}
	}
	
	/**
	 * Saves the current connection's fields before closing the database handle.
	 */
	public void pause()
	{		
		if (currentConnection != null)
			update(currentConnection);
		
		release();
	}
	
	public void resume()
	{	
	}
	
	private int countUPnPConnections()
	{
		int num = 0;
		for (Connection connection : connections)
		{
			if (connection.upnpEnabled)
				num++;
		}
		return num;
	}
	
	/**
	 * Builds an unsaved connection; the caller must add it. With no UPnP connections the name is
	 * "Homer (UPnP)", with one it is "Homer2 (UPnP)", with two "Homer3 (UPnP)". The color index is
	 * connections.size() + 1.
	 */
	public Connection createUPnPConnection(String address)
	{
		String myname = "";
		int num = countUPnPConnections();
		if (num > 0)
			myname = String.valueOf(num + 1);
		
		Connection connection = new Connection();
		connection.name = "Homer" + myname + " (UPnP)";
		connection.lanAddress = address;
		connection.password = Configuration.DEFAULT_PASSWORD;
		connection.upnpEnabled = true;		
		connection.color = ConnectionColor.getByIndexRotator(connections.size() + 1);
		
		return connection;
	}
	
	/**
	 * Returns the connection with the latest lastConnectionTime, or null if the list is empty. On
	 * a tie the earlier one in the list wins, because only a strictly greater time replaces it.
	 */
	public Connection getDefaultConnection()
	{
		Connection defaultConnection = null;
		for (Connection connection : connections)
		{
			if (defaultConnection == null)
				defaultConnection = connection;
			else
			{
				if (defaultConnection.lastConnectionTime < connection.lastConnectionTime)
					defaultConnection = connection;
			}				
		}
		
		return defaultConnection;
	}
	
	/**
	 * Writes only remoteAccessMode; the in-memory object is expected to hold the new value
	 * already.
	 */
	public void updateRemoteAccess(Connection connection)
	{
		openDatabase();
		String query = "UPDATE `connections` SET `remoteAccessMode` = ? WHERE `id` = ?";
    	SQLiteStatement statement = db.compileStatement(query);
    	statement.bindLong(1, connection.remoteAccessMode.getValue());
    	statement.bindLong(2, connection.id);
    					
		// Execute the query
		statement.execute();
		closeDatabase();
	}
	
	/**
	 * Replaces the stored proxy by deleting every row for this deviceUUID and then inserting one.
	 */
	public void createProxySetting(Connection connection)
	{
		if (connection.proxySetting != null)
		{
			// The setting is kept in a local copy because deleteProxySetting sets
			// connection.proxySetting to null; the last line puts it back.
			ProxySetting setting = connection.proxySetting;
			deleteProxySetting(connection);
			
			// The database has to be opened again here because deleteProxySetting closed it.
			openDatabase();
			String query = "INSERT INTO `proxy` (`deviceUUID`, `url`, `primaryProxyIp`, `primaryProxyPort`, `secondaryProxyIp`, `secondaryProxyPort`, `proxyLogin`, `proxyPassword`, `proxyAlias`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement statement = db.compileStatement(query);
			statement.bindString(1, connection.deviceUUID);
			statement.bindString(2, setting.url);
			statement.bindString(3, setting.primaryProxyIp);
			statement.bindLong(4, setting.primaryProxyPort);
			statement.bindString(5, setting.secondaryProxyIp);
			statement.bindLong(6, setting.secondaryProxyPort);
			statement.bindString(7, setting.proxyLogin);
			statement.bindString(8, setting.proxyPassword);
			statement.bindString(9, setting.proxyAlias);
			
			statement.executeInsert();
			closeDatabase();
			
			connection.proxySetting = setting;
		}
	}
	
	/**
	 * A null setting deletes the stored proxy. Otherwise only an existing row for the UUID is
	 * updated; if there is none, nothing is written, since only createProxySetting inserts.
	 */
	public void updateProxySetting(Connection connection)
	{
		if (connection.proxySetting == null)
		{
			// Remove proxy settings, proxy none
			deleteProxySetting(connection);
		}
		else
		{
			ProxySetting setting = connection.proxySetting;
			
			openDatabase();
			String query = "UPDATE `proxy` SET `url` = ?, `primaryProxyIp` = ?, `primaryProxyPort` = ?, `secondaryProxyIp` = ?, `secondaryProxyPort` = ?, `proxyLogin` = ?, `proxyPassword` = ?, `proxyAlias` = ? WHERE `deviceUUID` = ?";
			SQLiteStatement statement = db.compileStatement(query);
			statement.bindString(1, setting.url);
			statement.bindString(2, setting.primaryProxyIp);
			statement.bindLong(3, setting.primaryProxyPort);
			statement.bindString(4, setting.secondaryProxyIp);
			statement.bindLong(5, setting.secondaryProxyPort);
			statement.bindString(6, setting.proxyLogin);
			statement.bindString(7, setting.proxyPassword);
			statement.bindString(8, setting.proxyAlias);
	    	statement.bindString(9, connection.deviceUUID);	    	
	    					
			statement.execute();
			closeDatabase();
		}
	}
	
	/**
	 * Removes the proxy rows for the whole deviceUUID, which several connections sharing that UUID
	 * may rely on.
	 */
	public void deleteProxySetting(Connection connection)
	{
		openDatabase();
		String query = "DELETE FROM `proxy` WHERE `deviceUUID` = ?";
    	SQLiteStatement statement = db.compileStatement(query);
    	statement.bindString(1, connection.deviceUUID);
    		    	
		statement.execute();
		closeDatabase();
		
		connection.proxySetting = null;
	}
	
	private void loadProxies()
	{
		// Runs one query per connection, and each opens and closes the database.
		for (Connection connection : connections)
		{
			loadProxySetting(connection);
		}
	}
	
	/**
	 * Uses only the first matching row. When none exists the setting becomes null, which clears
	 * any proxy the object held.
	 */
	private void loadProxySetting(Connection connection)
	{
		openDatabase();
		Cursor cursor = db.rawQuery("SELECT `url`, `primaryProxyIp`, `primaryProxyPort`, `secondaryProxyIp`, `secondaryProxyPort`, `proxyLogin`, `proxyPassword`, `proxyAlias` FROM proxy WHERE `deviceUUID`=?", new String[]{
			connection.deviceUUID
		});
		
		ProxySetting setting = null;
		if (cursor.moveToFirst()) 
		{
			setting = new ProxySetting();
			setting.url = cursor.getString(0);
			setting.primaryProxyIp = cursor.getString(1);
			setting.primaryProxyPort = cursor.getLong(2);
			setting.secondaryProxyIp = cursor.getString(3);
			setting.secondaryProxyPort = cursor.getLong(4);
			setting.proxyLogin = cursor.getString(5);
			setting.proxyPassword = cursor.getString(6);
			setting.proxyAlias = cursor.getString(7);
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		closeDatabase();
		
		connection.proxySetting = setting;
	}
	
	private void loadConnections()
	{
		// Clearing first keeps a reload from duplicating entries; the cursor column indexes below
		// follow the SELECT order.
		connections.clear();
		openDatabase();
		Cursor cursor = db.rawQuery("SELECT " +
		"`id`, `name`, `lanAddress`, `wanAddress`, `password`, `color`, `lastConnection`, `favpanels`, `upnpEnabled`, `lastPanelId`, `homerVersion`, `deviceUUID`, `projectVersion`, `associatedWiFi`, `autoConnect`," +
		" `workWithFavorites`, `remoteAccessMode`, `proxySupport`, `resourcesVersion`" +
		" FROM connections", null);
		
		if (cursor.moveToFirst()) 
		{
			do
			{
				Connection connection = new Connection();
				connection.id = cursor.getLong(0);
				connection.name = cursor.getString(1); 
				connection.lanAddress = cursor.getString(2);
				connection.wanAddress = cursor.getString(3);
				connection.password = cursor.getString(4);
				connection.color = (int) cursor.getLong(5);
				connection.lastConnectionTime = cursor.getLong(6);
				
				connection.setFavPanels(cursor.getString(7));
				// Only a stored value of 1 turns a flag on; any other value leaves the Connection
				// default.
				if (cursor.getLong(8) == 1)
					connection.upnpEnabled = true;
				
				connection.lastPanelID = cursor.getString(9);
				connection.homerVersion = cursor.getString(10);
				connection.deviceUUID = cursor.getString(11);
				connection.projectVersion = cursor.getInt(12);
				connection.associatedWiFi = cursor.getString(13);
				// Null UUID, associatedWiFi and resourcesVersion become "", so the equals,
				// compareTo and length calls elsewhere get a string.
				if (connection.deviceUUID == null)
					connection.deviceUUID = "";
				
				if (connection.associatedWiFi == null)
					connection.associatedWiFi = "";

				if (cursor.getLong(14) == 1)
					connection.autoConnect = true;
				
				if (cursor.getLong(15) == 1)
					connection.workWithFavorites = true;
					
				connection.remoteAccessMode = ServerRemoteAccessMode.forValue(cursor.getInt(16));
				if (cursor.getLong(17) == 1)
					connection.proxySupport = true;
				
				connection.resourcesVersion = cursor.getString(18);
				if (connection.resourcesVersion == null)
					connection.resourcesVersion = "";
							
				connections.add(connection);
			}
			while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		
		closeDatabase();
		
		// Proxies are loaded only once the list is complete and the cursor's database is closed,
		// since loadProxySetting opens its own.
		loadProxies();
	}
	
	public void reload()
	{
		loadConnections();
	}
	
	/**
	 * Returns without writing if the UUID is not in the list. Otherwise it writes every stored
	 * field except lastConnection and upnpEnabled.
	 */
	public void update(Connection connection)
	{
		// Check connection exists
		if (!hasSimilarConnection(connection.deviceUUID))
			return;
		
		openDatabase();		
		
		if (connection.id != 0)
		{
			String query = "UPDATE `connections` SET `name` = ?, `lanAddress` = ?, `wanAddress` = ?, `password` = ?, `color` = ?, `favpanels` = ?," +
			" `lastPanelId` = ?, `homerVersion` = ?, `deviceUUID` = ?, `projectVersion` = ?, `associatedWiFi` = ?, `autoConnect` = ?, `workWithFavorites` = ?," +
			" `remoteAccessMode` = ?, `proxySupport` = ?, `resourcesVersion` = ? WHERE `id` = ?";
	    	SQLiteStatement statement = db.compileStatement(query);
	    	statement.bindString(1, connection.name);
	    	statement.bindString(2, connection.lanAddress);
	    	statement.bindString(3, connection.wanAddress);
	    	statement.bindString(4, connection.password);
	    	statement.bindLong(5, connection.color);
	    	statement.bindString(6, connection.getFavPanels());
	    	statement.bindString(7, connection.lastPanelID);
	    	statement.bindString(8, connection.homerVersion);
	    	statement.bindString(9, connection.deviceUUID);
	    	statement.bindLong(10, connection.projectVersion);
	    	statement.bindString(11, connection.associatedWiFi);
	    	statement.bindLong(12, connection.autoConnect ? 1 : 0);
	    	statement.bindLong(13, connection.workWithFavorites ? 1 : 0);
	    	statement.bindLong(14, connection.remoteAccessMode.getValue());
	    	statement.bindLong(15, connection.proxySupport ? 1 : 0);
	    	statement.bindString(16, connection.resourcesVersion);
	    	
	    	statement.bindLong(17, connection.id);
	    					
			// Execute the query
			statement.execute();
		}

		closeDatabase();
	}
	
	/**
	 * A null or empty UUID gives 0 without touching the database. The count comes from stored
	 * rows, not from the in-memory list.
	 */
	public long countConnectionsWithUUID(String uuid)
	{
		long count = 0;
		if (uuid == null || uuid.length() == 0)
			return count;
		
		openDatabase();

		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM `connections` WHERE `deviceUUID` = ?", new String[]{
			uuid
		});
	
		if (cursor.moveToFirst()) 
			count = cursor.getLong(0);
		
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		closeDatabase();

		return count;		
	}
	
	/**
	 * Deletes the row, drops the object from the list and then removes the shared proxy only if no
	 * stored row still uses the UUID. With two connections sharing a UUID, removing the first
	 * gives a count of 1 and the proxy stays; removing the second gives 0 and it is deleted.
	 */
	public void remove(Connection connection)
	{
		openDatabase();

		if (connection.id != 0)
		{
			String query = "DELETE FROM `connections` WHERE `id` = ?";
	    	SQLiteStatement statement = db.compileStatement(query);
	    	statement.bindLong(1, connection.id);
	    	
			statement.execute();
		}
		closeDatabase();
		
		connections.remove(connection);
		
		if (connection.proxySetting != null)
		{
			long num = countConnectionsWithUUID(connection.deviceUUID); 
			Log.e("", "num of conn " + num + " for uuid " + connection.deviceUUID);
			if (num == 0)
				deleteProxySetting(connection);
		}
	}
	
	/**
	 * Closes the handle that openDatabase last created.
	 */
	public void release()
    {
		if (db.isOpen())
			db.close();
    }
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Connection> getConnections()
	{
		return connections;
	}
	
	public Connection getConnection(long id)
	{
		for (Connection connection : connections)
		{
			if (connection.id == id)
				return connection;
		}
		return null;
	}
	
	/**
	 * Returns the first match; an empty UUID matches the first connection that has no UUID.
	 */
	public Connection getConnection(String deviceUUID)
	{
		for (Connection connection : connections)
		{
			if (connection.deviceUUID.equals(deviceUUID))
				return connection;
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive name match; returns the first hit or null.
	 */
	public Connection getConnectionByName(String name)
	{
		for (Connection connection : connections)
		{
			if (connection.name.equals(name))
				return connection;
		}
		return null;
	}	

	/**
	 * Candidates need a non-empty lanAddress, an associatedWiFi equal to the ssid and autoConnect
	 * on. Among them the latest lastConnectionTime wins, and the result is null when none qualify.
	 */
	public Connection getLastConnectionInNetwork(String ssid)
	{
		Connection maxConnection = null;
		for (Connection connection : connections)
		{
			if(connection.lanAddress.length()>0 && connection.associatedWiFi.compareTo(ssid) == 0 && connection.autoConnect)
			{
				if(maxConnection == null)
				{
					maxConnection = connection;
				}
				else if(maxConnection.lastConnectionTime < connection.lastConnectionTime)
				{
					maxConnection = connection;
				}
			}
		}
		
		return maxConnection;
	}
	
	public void setConnectionListener(ConnectionStatusListener listener)
	{
		connectionListener = listener;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setConnectionStatus(int status)
	{
		// The previous value is recorded even when nothing changes. The listener fires only on a
		// real change, so setting CONNECTING twice calls it once.
		previousStatus = this.status;
		this.status = status;
		
		if (connectionListener != null && previousStatus != status)
			connectionListener.onStatusChanged(status, previousStatus);
	}
	
	public int getStatusCode()
	{
		return 0x0000;
	}
	
	public void setStatusCode(int statusCode)
	{
	}
	
	public int getAddressType()
	{
		return addressType;
	}
	
	public void setAddressType(int addressType)
	{
		// Same pattern as the status: the listener gets the new and old type only when they
		// differ.
		previousAddressType = this.addressType;
		this.addressType = addressType;
		
		if (connectionListener != null && previousAddressType != addressType)
			connectionListener.onAddressTypeChanged(addressType, previousAddressType);
	}
	
	public Connection getCurrentConnection()
	{
		return currentConnection;
	}
	
	public String getCurrentPassword()
	{
		// Null when no connection is selected; otherwise the password comes from the current
		// connection.
		return currentConnection != null ? currentConnection.getCurrentPassword() : null;
	}
}
