/*
 * Keeps the connection status bar in step with ConnectionManager. It fills the
 * ConnectionsSwipeView with the manager's connections. It builds a status string and a background
 * colour from the server name, address type, status code and last connection status. It shows a
 * syncing icon while a request is outstanding. Swipes and clicks on the swipe view are forwarded
 * to an optional StatusBarListener, and the request callbacks post their view changes with
 * runOnUiThread.
 */
package eu.evlavan.homer.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.AddressType;
import eu.evlavan.homer.Connection;
import eu.evlavan.homer.ConnectionManager;
import eu.evlavan.homer.ConnectionStatus;
import eu.evlavan.homer.listener.RequestListener;
import eu.evlavan.homer.listener.StatusBarListener;

import uk.co.jasonfry.android.tools.ui.SwipeView;

public class StatusBar implements RequestListener, SwipeView.OnPageChangedListener, View.OnClickListener {
	
	private final Activity context;
	private final ConnectionManager connectionManager;
	private final ConnectionsSwipeView swipeView;
	
	/**
	 * Last value passed to setConnectionStatus; it alone selects the bar colour.
	 */
	private int lastConnectionStatus = ConnectionStatus.UNKNOW;
	private String serverName;
	private String addressType = "";
	
	private StatusBarListener listener;
	
	/**
	 * The layout must contain connectionsSwipeView; refresh then loads the manager's current
	 * connections into it as pages.
	 */
	public StatusBar( Activity context, ConnectionManager connectionManager ) {
		this.context = context;
		this.connectionManager = connectionManager;
		swipeView = (ConnectionsSwipeView) context.findViewById( R.id.connectionsSwipeView );
		swipeView.setOnPageChangedListener( this );
		swipeView.setOnClickListener( this );
		refresh();
	}
	
	public void setStatusBarListener( StatusBarListener listener ) {
		this.listener = listener;
	}

	
	public void setConnectionStatus( int connectionStatus ) {
		lastConnectionStatus = connectionStatus;
		setDisplayedStatus();
	}

	public void setServerName( String serverName ) {
		this.serverName = serverName;
		setDisplayedStatus();
	}

	public void setAddressType( int addressType ) {
		
		// Set up the address type string that will be displayed on the bar
		if( addressType == AddressType.LAN ) {
			this.addressType = " (LAN)";
		} else if( addressType == AddressType.WAN ) {
			this.addressType = " (WAN)";
		} else if( addressType == AddressType.PROXY ) {
			this.addressType = " (Cloud)";
		} else {
			this.addressType = "";
		}
		
		setDisplayedStatus();
	}
	
	public void swipeToConnection( Connection swipeTo ) {
		swipeView.setCurrentConnection( swipeTo );
	}

	public void refresh() {		
		swipeView.setConnections( connectionManager.getConnections() );
	}
	
	/**
	 * Rebuilds the text and colour from the stored fields plus live ConnectionManager state; each
	 * setter calls it after updating one field.
	 */
	private void setDisplayedStatus() {
		 		
		View connectionStatusView = context.findViewById( R.id.connectionStatus );

		// While a connection is selected, its name overrides any name given to setServerName.
		if( connectionManager.getCurrentConnection() != null )
			serverName = connectionManager.getCurrentConnection().name;
		
		// Set connection status string
		String statusString;
		
		if( serverName != null ) {
			if( connectionManager.getStatusCode() == 0 ) {
				// Example: name Home, code 0 and LAN give "Home" + " " + " (LAN)" = "Home  (LAN)";
				// code 3 instead gives "Home (3)" and drops the address type.
				statusString = serverName + " " + addressType;
			} else {
				statusString = serverName + " (" + connectionManager.getStatusCode() + ")";				
			}
		} else {
			// With no server name, a selected connection with code 0 shows its name plus the
			// failed label; otherwise the failed label is shown with the status code.
			if( connectionManager.getStatusCode() == 0 && connectionManager.getCurrentConnection() != null )
				statusString = connectionManager.getCurrentConnection().name + " (" + context.getString(R.string.statusFailed) + ")";
			else
				statusString = context.getString(R.string.statusFailed) + " (" + connectionManager.getStatusCode() + ")";
		}
		
		// The text is attached to the current connection's page, so nothing is shown when none is
		// selected.
		if( connectionManager.getCurrentConnection() != null )
			swipeView.setText( statusString, connectionManager.getCurrentConnection() );

		// Pick color according to status
		switch( lastConnectionStatus ) {
		
			case( ConnectionStatus.FAILED ): {
				connectionStatusView.setBackgroundColor( Color.rgb( 255, 0, 0 ) );
				break;
			}
			case( ConnectionStatus.CONNECTING ): {
				connectionStatusView.setBackgroundColor( Color.rgb( 226, 138, 0 ) );	
				break;
			}		
			case( ConnectionStatus.CONNECTED ): {
				connectionStatusView.setBackgroundColor(Color.rgb( 68, 152, 78 ) );				
				break;
			}		
			case( ConnectionStatus.AUTHORIZATION_FAILED ): {
				connectionStatusView.setBackgroundColor( Color.rgb( 255, 0, 0 ) );				
				break;
			}			
		}
				
	}	
	
	public void requestSent() {		

		// Show the syncing indicator
		context.runOnUiThread( new Runnable() {
			
			public void run() {
				ImageView syncingIcon = (ImageView)context.findViewById (R.id.syncingIcon);
				syncingIcon.setVisibility( View.VISIBLE );
			}
		});

	}

	public void requestReturned() {

		// Hides the syncing icon; INVISIBLE keeps its layout space so the bar does not shift.
		context.runOnUiThread( new Runnable() {
			
			public void run() {
				ImageView syncingIcon = (ImageView)context.findViewById (R.id.syncingIcon);
				syncingIcon.setVisibility (View.INVISIBLE);
			}
		});

	}
	

	@Override
	public void onClick(View v) {
		if( listener != null )
			listener.onStatusBarClick();
	}

	@Override
	public void onPageChanged(int oldPage, int newPage) {
		// The size check skips page indices beyond the current connection list.
		if( listener != null && connectionManager.getConnections().size() > newPage ) {
			Connection newConnection = connectionManager.getConnections().get( newPage );
			listener.onConnectionSwiped( newConnection );
		}
		
	}

}
