/*
 * Shows and edits the settings of one stored connection, picked by the "connectionId" extra, as a
 * list of rows: name, colour, a button to LAN setup, the remote access mode and, in WAN mode only,
 * the WAN address. Row clicks reach onClick through the position tag that the list adapter puts on
 * each clickable view, and open edit dialogs or other screens started for a result, answered in
 * onActivityResult. Edits are saved through the ConnectionManager at once, and every remote mode
 * change ends in one of three setters that keep accessMode and connection.remoteAccessMode in
 * step. Choosing cloud mode first checks Wi-Fi, then either asks the server for its system status,
 * answered through the RestClientListener callbacks, or checks an existing proxy setting on a
 * worker thread.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.RestClientListener;
import eu.evlavan.homer.whproxy.WHProxyManager;

public class ServerConfigurationActivity extends Activity implements View.OnClickListener, RestClientListener {

	/**
	 * Positions of the list rows. getView picks each row's look from them and onClick reads them
	 * back from the view tag, so this order is the order on screen. INDEX_REMOTE_WAN_CONFIG is the
	 * last position and exists only when getCount returns 8.
	 */
	private static final int INDEX_GENERAL_LABEL = 0;
	private static final int INDEX_GENERAL_NAME = 1;
	private static final int INDEX_GENERAL_COLOR = 2;
	private static final int INDEX_LAN_ACCESS_LABEL = 3;
	private static final int INDEX_LAN_ACCESS_CONFIG = 4;
	private static final int INDEX_REMOTE_ACCESS_LABEL = 5;
	private static final int INDEX_REMOTE_ACCESS_LIST = 6;
	private static final int INDEX_REMOTE_WAN_CONFIG = 7;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_WAN_SETTING = 1000;
	private static final int REQUEST_CODE_CLOUD_SETTONG = 1001;
	private static final int REQUEST_CODE_LAN_SETTING = 1002;

	private ListAdapter listAdapter;
	private ConnectionManager connectionManager;
	private Connection connection;
	private AlertDialog popup;
	private ProgressDialog progressDialog;
	/**
	 * Set at the end of onCreate from the os.name system property; when true, the remote access
	 * list leaves out the cloud choice.
	 */
	private boolean isBlackBerry;

	/**
	 * Mode whose name the remote access row shows. It starts from the connection, can be replaced
	 * by saved instance state, and is copied back to the connection by updateConnectionRemoteMode.
	 */
	ServerRemoteAccessMode accessMode = ServerRemoteAccessMode.DISABLED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide status bar
		if (UserSettings.getInstance(this).getBoolean("systemBar")) {
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
					LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.server_configuration);

		connectionManager = new ConnectionManager(this);

		// The -1 default makes a missing extra fail on the check just below.
		long connectionId = getIntent().getLongExtra("connectionId", -1);
		if (connectionId < 0)
			throw new RuntimeException("Error in server configuration - no valid connection id");
		connection = connectionManager.getConnection(connectionId);
		if (connection == null)
			throw new RuntimeException("Error in server configuration - no valid connection");

		setHeaderName(connection.name);
		accessMode = connection.remoteAccessMode;
		// Runs after the copy from the connection, so a mode saved before the screen was recreated
		// wins over the stored one.
		loadInstanceState(savedInstanceState);

		ListView listView=(ListView)findViewById(R.id.serverConfigurationItems);
		listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
		listView.setAdapter(listAdapter);


		// With autoCloud the screen goes straight to cloud setup, once: a recreated screen is
		// already waiting for its result. onActivityResult then finishes the screen whatever the
		// result was.
		if (savedInstanceState == null && getIntent().hasExtra("autoCloud")
		 && getIntent().getBooleanExtra("autoCloud", false)) {
			runRemoteSettingActivity(ServerRemoteAccessMode.CLOUD);
		}

		String osName = System.getProperty("os.name").toLowerCase();
		isBlackBerry = osName.contains("blackberry") || osName.contains("qnx");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}
	}

	@Override
	public void onClick(View v) {
		// getView sets this tag to the row position as an Integer, and only rows that take this
		// listener are clickable. Label rows never arrive here.
		int clickedItemIndex = (Integer)v.getTag();
		switch ( clickedItemIndex) {
		case INDEX_LAN_ACCESS_CONFIG: runLanSettingActivity(); break;
		case INDEX_REMOTE_ACCESS_LIST: showSelectRemoteAccessList(); break;
		case INDEX_GENERAL_NAME:
		case INDEX_GENERAL_COLOR:
			showEditDialog(clickedItemIndex); break;
		case INDEX_REMOTE_WAN_CONFIG: showWanEditDialog(); break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved as its int value and turned back into a mode by forValue in loadInstanceState.
		outState.putInt("remoteAccessMode", accessMode.getValue());
		super.onSaveInstanceState(outState);
	}

	private void loadInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// When the key is missing, 0 is passed to forValue.
			accessMode = ServerRemoteAccessMode.forValue(savedInstanceState.getInt("remoteAccessMode", 0));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// connection could be changed while in other activity (for example, proxy configuration)
		// so update the connection to current state
		connectionManager.reload();
		// The old object's id is used to look up a fresh copy, so edits made on the other screen
		// are not overwritten by this activity's stale fields.
		connection = connectionManager.getConnection(connection.id);

		if ( resultCode == RESULT_OK) {
			switch ( requestCode) {
			case REQUEST_CODE_WAN_SETTING: setRemoteWanMode(); break;
			case REQUEST_CODE_CLOUD_SETTONG: setRemoteCloudMode(); break;
			case REQUEST_CODE_LAN_SETTING: // name could change
				connectionManager.reload();
				connection = connectionManager.getConnection(connection.id);
				setHeaderName(connection.name);
				break;
			default: super.onActivityResult(requestCode, resultCode, data);
			}
		}

		if (getIntent().getBooleanExtra("autoCloud", false))
			finish();
	}

	/**
	 * WAN and DISABLED go straight on to runRemoteSettingActivity. CLOUD returns after starting
	 * the device check, which moves on to cloud setup or to setRemoteCloudMode only when that
	 * check passes. Any value not listed falls through to DISABLED.
	 */
	protected void setRemoteMode(ServerRemoteAccessMode which) {
		ServerRemoteAccessMode modeToSet;
		switch (which) {
		case WAN:
			modeToSet = ServerRemoteAccessMode.WAN;
			break;

		case CLOUD:
			checkDeviceForCloudConfiguration();
			// skip remote activity run
			// it will be set later after check.
			return;

		default:
		case DISABLED:
			modeToSet = ServerRemoteAccessMode.DISABLED;
			break;
		}
		runRemoteSettingActivity(modeToSet);
	}

	// perform checking only for cloud mode
	private void checkDeviceForCloudConfiguration() {
		// if no wifi available, check is impossible
		// no wifi info is enough to not have possibility to add cloud
		if (!isWifiConnection()) {
			showNoLanConnectionErrorDialog();
			return;
		}

		// no proxy setting - request to server
		if (connection.proxySetting == null) {
			// Not cancelable, so the user waits until systemStatusResult or restOperationFailed
			// closes it through hideProgressDialog.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.configurationChecking));
			progressDialog.show();

			RestClient restClient = new RestClient(this);
			restClient.setConnectionManager(connectionManager);
			// This activity is passed as the listener, so the reply comes back in
			// systemStatusResult or restOperationFailed.
			restClient.systemStatus(this, connection);
		}

		// old or new proxy configuration is existing
		// check it on server side
		else
			checkServerConfiguration();
	}

	// check on server side if configuration still exist
	private void checkServerConfiguration() {
		// This method is only reached on the UI thread, where runOnUiThread runs at once. So
		// progressDialog exists before the worker thread below is given it.
		final WHProxyManager manager = new WHProxyManager(this);

		// show checking dialog
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = new ProgressDialog(ServerConfigurationActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.checkingServerConfig));
				progressDialog.show();
			}
		});

		// check this device on proxy server
		final ProgressDialog checkingDialog = progressDialog;
		// The server check runs off the UI thread. On success the refreshed proxy config is stored
		// and cloud mode is set on the UI thread. On failure the proxy setting is dropped in
		// memory and in storage, so the rerun of checkDeviceForCloudConfiguration takes the
		// null-proxy path and asks the server for its status, like a first registration.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (manager.checkCurrentDevice(connection.deviceUUID, connection.proxySetting.proxyLogin, connection.proxySetting.proxyPassword)) {
					manager.updateConfigForDevice(connection);
					connectionManager.updateProxySetting(connection);
					checkingDialog.dismiss();
					progressDialog = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRemoteCloudMode();
						}
					});
				}
				else {
					checkingDialog.dismiss();
					progressDialog = null;
					connection.proxySetting = null;
					connectionManager.deleteProxySetting(connection);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkDeviceForCloudConfiguration();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The dialog offers only the modes other than the current one. The click handler below treats
	 * entry 0 of the resource array as disabled, 1 as cloud and 2 as WAN; for example, in WAN mode
	 * the list is entries 0 and 1, and tapping the second chooses CLOUD.
	 */
	private void showSelectRemoteAccessList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.configurationRemoteAccessListTitle);
		String[] options = getResources().getStringArray(R.array.configurationRemoteAccessList);
		// Without cloud support the list offers a single entry instead of two.
		if (isBlackBerry || !connection.proxySupport) {
			String[] tmp = new String[1];
			switch (connection.remoteAccessMode) {
			case DISABLED: tmp[0] = options[2];break;
			case WAN: tmp[0] = options[0];break;
			case CLOUD: tmp[0] = "Error";break;
			}
			options = tmp;
		} else {
			// With no stored proxy setting, the cloud entry reads as a prompt to register with the
			// cloud.
			if (connection.proxySetting == null)
				options[1] = getString(R.string.configurationRegisterWithCloud);
			String[] tmp = new String[2];
			switch (connection.remoteAccessMode) {
			case DISABLED: tmp[0] = options[1]; tmp[1] = options[2];break;
			case WAN: tmp[0] = options[0]; tmp[1] = options[1];break;
			case CLOUD: tmp[0] = options[0]; tmp[1] = options[2];break;
			}
			options = tmp;
		}
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Repeats the same branch and mode switch used to build the list, so that which
				// points at the same entry as the one shown.
				if (isBlackBerry || !connection.proxySupport) {
					switch (connection.remoteAccessMode) {
					case DISABLED:
						if (which == 0) setRemoteMode(ServerRemoteAccessMode.WAN);
						break;
					case WAN:
						if (which == 0) setRemoteMode(ServerRemoteAccessMode.DISABLED);
						break;
					}
				} else {
					switch (connection.remoteAccessMode) {
					case DISABLED:
						if (which == 0) setRemoteMode(ServerRemoteAccessMode.CLOUD);
						else if (which == 1) setRemoteMode(ServerRemoteAccessMode.WAN);
						break;
					case WAN:
						if (which == 0) setRemoteMode(ServerRemoteAccessMode.DISABLED);
						else if (which == 1) setRemoteMode(ServerRemoteAccessMode.CLOUD);
						break;
					case CLOUD:
						if (which == 0) setRemoteMode(ServerRemoteAccessMode.DISABLED);
						else if (which == 1) setRemoteMode(ServerRemoteAccessMode.WAN);
						break;
					}
				}
			}

		});
		// Kept in popup so that onDestroy can dismiss it.
		popup=builder.show();
	}

	/**
	 * WAN is set directly, because its address is edited from its own row. CLOUD opens the cloud
	 * setting screen, and an OK result there leads to setRemoteCloudMode in onActivityResult. Any
	 * other mode disables remote access.
	 */
	private void runRemoteSettingActivity(ServerRemoteAccessMode modeToSet) {
		Intent intent;

		switch (modeToSet) {

		case WAN: setRemoteWanMode(); break;

		case CLOUD: {
			intent = new Intent(this, ServerCloudSettingActivity.class);
			intent.putExtra("connectionId", connection.id);
			startActivityForResult(intent, REQUEST_CODE_CLOUD_SETTONG);
		} break;

		default: disableRemoteMode(); break;
		}

	}

	/**
	 * Shared by the name and colour rows. The tag on dialogView carries the chosen colour index,
	 * or 0 for the name, into updateConnection.
	 */
	private void showEditDialog( final int itemIndex)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		EditText field = null;
		Boolean colorQuestion = false;

		switch ( itemIndex) {
		case INDEX_GENERAL_NAME: {
			builder.setView(dialogView);
			builder.setTitle(R.string.connectionName);
			field = (EditText)dialogView.findViewById(R.id.dialoganswer);
			field.setText(connection.name);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} break;
		// In the colour case dialogView is never set as the dialog's view. It is still inflated,
		// so the OK handler can read its empty text field and its tag, and updateConnection
		// ignores the text for colour.
		case INDEX_GENERAL_COLOR: colorQuestion = true; builder.setTitle(R.string.connectionColor); break;
		default: return;
		}

		if (colorQuestion) {
			String[] colors = new String[ConnectionColor.ColorNames.length];
			for (int i=0; i < ConnectionColor.ColorNames.length; ++i)
				colors[i] = getString(ConnectionColor.ColorNames[i]);
			// The tag starts at the current colour, so pressing OK without tapping an entry keeps
			// that colour.
			dialogView.setTag(Integer.valueOf(connection.color));
			builder.setSingleChoiceItems(colors, connection.color, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogView.setTag(Integer.valueOf(which));
				}
			});
		}
		else
			dialogView.setTag(Integer.valueOf(0));

		if (field!=null) {
			field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
						Log.e("EE",itemIndex+" "+(result==null)+" "+(dialogView==null));
						// The Done key does what the OK button does, and it also dismisses popup,
						// because no button press closes the dialog on this path.
						ServerConfigurationActivity.this.updateConnection(itemIndex, result, (Integer) dialogView.getTag());
						hideKeyboard(dialogView);
						if (popup!=null)
							popup.dismiss();
						handled = true;
					}
					return handled;
				}
			});
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				Log.e("EE",itemIndex+" "+(result==null)+" "+(dialogView==null));
				ServerConfigurationActivity.this.updateConnection(itemIndex, result, (Integer) dialogView.getTag());
				hideKeyboard(dialogView);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(dialogView);
			}
		});
		popup = builder.show();
		// The keyboard is raised only for the name field; the colour list has no text input.
		if (!colorQuestion)
			showKeyboard(dialogView);
	}

	/**
	 * An empty name is refused with a toast, but the connection is still saved and the list
	 * refreshed with the old name. For colour, intValue becomes an index into
	 * ConnectionColor.ColorNames, which getView reads.
	 */
	private void updateConnection( int questionIndex, String value, int intValue) {
		switch(questionIndex) {
		case INDEX_GENERAL_NAME:
			if ( value.length() > 0)
				connection.name = value;
			else {
	        	Toast.makeText(this, R.string.toastInvalidName, Toast.LENGTH_LONG).show();
			}
			break;
		case INDEX_GENERAL_COLOR:
			connection.color = intValue;
			break;
		}
		// Runs after either case, so every confirmed dialog writes the connection and redraws both
		// the header and the list.
		connectionManager.update(connection);
		setHeaderName(connection.name);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Both OK and Done store the text as typed, empty included, and then call setRemoteWanMode, so
	 * confirming an address also keeps the mode at WAN. getView shows the none value for an empty
	 * address.
	 */
	private void showWanEditDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);

		EditText field = (EditText)dialogView.findViewById(R.id.dialoganswer);
		builder.setView(dialogView);
		builder.setTitle(R.string.connectionWanAddress);
		field.setText(connection.wanAddress);
		field.setSelectAllOnFocus(true);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
					connection.wanAddress = result;
					connectionManager.update(connection);
					hideKeyboard(dialogView);
					setRemoteWanMode();
					if (popup!=null)
						popup.dismiss();
					handled = true;
				}
				return handled;
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String result = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				connection.wanAddress = result;
				connectionManager.update(connection);
				hideKeyboard(dialogView);
				setRemoteWanMode();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(dialogView);
			}
		});
		popup = builder.show();
		showKeyboard(dialogView);
	}

    /**
     * LAN setup can rename the connection, so an OK result refreshes the header in
     * onActivityResult.
     */
    private void runLanSettingActivity()
	{
        Intent intent = new Intent(this, ServerLanSettingActivity.class);
        intent.putExtra("connectionId", connection.id);
		startActivityForResult(intent, REQUEST_CODE_LAN_SETTING);
	}

    /**
     * Each of the three mode setters updates accessMode, redraws the list and then saves the mode
     * to the connection.
     */
    private void setRemoteCloudMode()
    {
    	accessMode = ServerRemoteAccessMode.CLOUD;
    	listAdapter.notifyDataSetChanged();
    	updateConnectionRemoteMode();
    }

    private void setRemoteWanMode()
    {
    	accessMode = ServerRemoteAccessMode.WAN;
    	listAdapter.notifyDataSetChanged();
    	updateConnectionRemoteMode();
    }

    private void disableRemoteMode()
    {
    	accessMode = ServerRemoteAccessMode.DISABLED;
    	listAdapter.notifyDataSetChanged();
    	updateConnectionRemoteMode();
    }

    /**
     * Saved through updateRemoteAccess, not through the general update used for name and colour.
     */
    private void updateConnectionRemoteMode()
    {
    	connection.remoteAccessMode = accessMode;
		connectionManager.updateRemoteAccess(connection);
    }

    private void setHeaderName(String headerName)
    {
    	TextView headerText = (TextView)findViewById(R.id.serverConfigurationHeader);
		headerText.setText(headerName);
    }

    @Override
	public void restOperationResult(int restOperationType, Object... data) { /* IGNORE */ }

    @Override
    public void restOperationFailed( RestOperation restOperation) {
		hideProgressDialog();
		showNoConnectionErrorDialog();
    }

	@Override
	public void systemStatusResult(HomerInfo homerInfo) {
		hideProgressDialog();

		// reload connection to get correct address type from server
		connection = homerInfo.getConnection();
		// address type 1: server reached over LAN
		if (connection.lastAddressType == AddressType.LAN)
			runRemoteSettingActivity(ServerRemoteAccessMode.CLOUD);
		else
			showNoLanConnectionErrorDialog();
	}

	/**
	 * Works whether or not a dialog is open, and always clears the field afterwards.
	 */
	private void hideProgressDialog() {
		if (progressDialog!=null)
			progressDialog.dismiss();
		progressDialog=null;
	}

    /**
     * Stored in popup so that onDestroy can dismiss it.
     */
    private void showNoConnectionErrorDialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.connectionTestFailedTitle);
		builder.setMessage(R.string.configurationErrorNoServerFound);
		builder.setPositiveButton(R.string.ok, null);
		popup = builder.show();
    }

    /**
     * Used both when Wi-Fi is missing and when the server was not reached over LAN.
     */
    private void showNoLanConnectionErrorDialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.connectionTestFailedTitle);
		builder.setMessage(R.string.configurationNoLanConnectionError);
		builder.setPositiveButton(R.string.ok, null);
		popup = builder.show();
    }

    private void showNoInternetDialog()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.noInternetConnection);
		builder.setPositiveButton(R.string.ok, null);
		popup = builder.show();
    }

	/**
	 * Only a connected Wi-Fi network counts; a device on mobile data alone gets false.
	 */
	private boolean isWifiConnection() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return connManager != null && mWifi != null && mWifi.isConnected();
	}

	/**
	 * Holds no items of its own; getCount and getView build every row from the activity's
	 * connection and accessMode.
	 */
	private class ListAdapter extends ArrayAdapter<Connection>
    {
	    public ListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
    	@Override
		public int getCount() {
    		// Eight rows in WAN mode, so position 7 (INDEX_REMOTE_WAN_CONFIG) shows the WAN
    		// address; seven rows in any other mode.
    		return (connection.remoteAccessMode == ServerRemoteAccessMode.WAN) ? 8 : 7;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh item view is inflated for every call and convertView is not reused. The
            // layout holds several row variants, and only the one picked below is made visible.
            View view = vi.inflate(R.layout.server_configuration_item, null);

            View view1 = null;
    		switch( position) {
			case INDEX_GENERAL_LABEL:
	        	view1 = view.findViewById(R.id.configurationItemLabel);
	    		((TextView)view.findViewById(R.id.labelText)).setText(R.string.configurationGeneralLabel);
	        	break;
    		case INDEX_GENERAL_NAME:{
	        	view1 = view.findViewById(R.id.configurationItemRow);
                view1.setOnClickListener(ServerConfigurationActivity.this);
	    		((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionName);
	    		TextView viewText=(TextView)view.findViewById(R.id.itemValue);
	    		viewText.setText(connection.name);
    		}break;
    		case INDEX_GENERAL_COLOR:{
	        	view1 = view.findViewById(R.id.configurationItemRow);
                view1.setOnClickListener(ServerConfigurationActivity.this);
	    		((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionColor);
	    		TextView viewText=(TextView)view.findViewById(R.id.itemValue);
	    		// The colour is used as an array index, so it must stay between 0 and
	    		// ColorNames.length - 1; the single-choice dialog only returns positions in that
	    		// range.
	    		viewText.setText(ConnectionColor.ColorNames[connection.color]);
        	}break;
			case INDEX_LAN_ACCESS_LABEL:
	        	view1 = view.findViewById(R.id.configurationItemLabel);
	    		((TextView)view.findViewById(R.id.labelText)).setText(R.string.configurationLocalAccessLabel);
	        	break;
    		case INDEX_LAN_ACCESS_CONFIG:{
    			view1 = view.findViewById(R.id.configurationItemButton);
	        	view1.setOnClickListener(ServerConfigurationActivity.this);
	    		((TextView)view.findViewById(R.id.buttonText)).setText(R.string.configurationLocalAccessConfigure);
	    		((ImageView)view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_edit);
    		} break;
			case INDEX_REMOTE_ACCESS_LABEL:
	    		view1 = view.findViewById(R.id.configurationItemLabel);
	    		((TextView)view.findViewById(R.id.labelText)).setText(R.string.configurationRemoteAccessLabel);
	    		break;
			case INDEX_REMOTE_ACCESS_LIST:{
	    		view1 = view.findViewById(R.id.configurationItemButtonWithText);
	    		view1.setOnClickListener(ServerConfigurationActivity.this);
	    		TextView viewText=(TextView)view.findViewById(R.id.buttonLabel);
	    		// The name comes from accessMode, while the line below reads
	    		// connection.remoteAccessMode.
	    		viewText.setText(getCurrentRemoteAccessModeName());
	    		TextView viewText2 = (TextView)view.findViewById(R.id.buttonValue);
				// A second line shows only in cloud mode: the proxy login, or the none value when
				// no proxy setting exists.
				switch (connection.remoteAccessMode) {
	    		default:
	    		case DISABLED:
					viewText2.setVisibility(View.GONE);
		    		break;
	    		case WAN:
					viewText2.setVisibility(View.GONE);
		    		break;
	    		case CLOUD:
					if (connection.proxySetting != null)
						viewText2.setText(connection.proxySetting.proxyLogin);
					else
						viewText2.setText(R.string.noneValue);
		    		break;
				}
	    		((ImageView)view.findViewById(R.id.buttonTextIcon)).setBackgroundResource(R.drawable.icon_edit);
	    	}break;
			case INDEX_REMOTE_WAN_CONFIG:{
	    		view1 = view.findViewById(R.id.configurationItemRow);
	    		view1.setOnClickListener(ServerConfigurationActivity.this);
	    		((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionWanAddress);
	    		TextView viewText=(TextView)view.findViewById(R.id.itemValue);
	    		if (connection.wanAddress.length() > 0)
	    			viewText.setText(connection.wanAddress);
	    		else
	    			viewText.setText(R.string.noneValue);
	    	}break;
	    	}

	    	if (view1 != null) {
		        view1.setVisibility(View.VISIBLE);
		        // Label rows get the tag too, but only rows given the click listener ever report
		        // it to onClick.
		        view1.setTag(Integer.valueOf(position));
	    	}

    		return view;
        }

        /**
         * Indexes the resource array by the mode's int value and returns an empty string if the
         * array resource is not found.
         */
        private String getCurrentRemoteAccessModeName() {
        	String[] names;
        	String s = "";
        	try {
        		names = getResources().getStringArray(R.array.configurationRemoteAccessList);
        		s = names[accessMode.getValue()];
        	} catch (NotFoundException e) {/*ignore*/}
        	return s;
        }

    }

	protected void showKeyboard(View view) {
	    // view is one of the ui widgets that has known focus. e.g.
	    // EditText
	    if (view != null) {
	        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Toggles the soft input on and then asks to show it forced for the given view.
	        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	        mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	    }
	}

	protected void hideKeyboard(View view) {
	    // view is one of the ui widgets that has known focus. e.g.
	    // EditText
	    if (view != null) {
	        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hides the keyboard for the window that holds the dialog view, using its window
	        // token.
	        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}

}
