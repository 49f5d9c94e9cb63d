/*
 * Edits the LAN settings of one stored connection, chosen by the "connectionId" intent extra: the
 * LAN address, the password, the associated Wi-Fi network name and the auto-connect flag. onCreate
 * copies the connection's fields into working fields. The dialogs and the auto-connect toggle
 * change those working fields, and the six-row list shows them through ListAdapter. Row views
 * carry their index as a tag, which onClick uses to open a text dialog or the Wi-Fi dialog, flip
 * auto-connect, or save. Only saving writes the working fields back to the connection, persists it
 * through ConnectionManager.update and returns RESULT_OK. Working fields survive recreation
 * through onSaveInstanceState and loadInstanceState.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fif.fhomeradio.R;

import java.util.List;

public class ServerLanSettingActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Row positions shared by getView and onClick; getCount returns 6, so the list shows rows
	 * 0..5.
	 */
	private static final int INDEX_LAN_ACCESS_LABEL = 0;
	private static final int INDEX_LAN_ADDRESS = 1;
	private static final int INDEX_PASSWORD = 2;
	private static final int INDEX_ASSOCIATED_WIFI = 3;
	private static final int INDEX_AUTO_CONNECT = 4;
	private static final int INDEX_SAVE = 5;
	private static final int INDEX_SERVER_NAME = 999;
	
	private ListAdapter listAdapter;
	private ConnectionManager connectionManager;
	private Connection connection;
	
	/**
	 * Working copies edited on screen; the Connection object itself changes only in
	 * saveNewConnectionData.
	 */
	private String newConnectionName;
	private String newLanAddress;
	private String newPassword;
	private String associatedWiFi;
	private boolean autoConnect;
	
	private AlertDialog popup = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar when the user setting "systemBar" is true.
        if(UserSettings.getInstance(this).getBoolean("systemBar"))
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.server_configuration);

        connectionManager = new ConnectionManager(this);

        // A missing extra yields -1, and any negative id ends the activity with an exception.
        long id = this.getIntent().getLongExtra("connectionId", -1);
        if(id < 0)
        	throw new RuntimeException("Error in server configuration - no valid connection id");
        
        connection = connectionManager.getConnection(id);

        if(connection == null)
        	throw new RuntimeException("Error in server configuration - no valid connection");
                
        // Initial working values taken from the stored connection; loadInstanceState below
        // replaces them after a recreation.
        newConnectionName = connection.name;
        newLanAddress = connection.lanAddress;
        newPassword = connection.password;
        
        associatedWiFi = connection.associatedWiFi;
        autoConnect = connection.autoConnect;
        
        setHeaderName(connection.name);
        
        ListView listOfItems = (ListView) findViewById(R.id.serverConfigurationItems);
        listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
        listOfItems.setAdapter(listAdapter);
        loadInstanceState(savedInstanceState);
        
        // The caller gets RESULT_CANCELED unless saveNewConnectionData runs, for example after
        // back is pressed.
        setResult(Activity.RESULT_CANCELED);
    }
    
	@Override
	public void onClick(View v)
	{
		// The tag is the row index stored by getView as an Integer.
		int row = (Integer)v.getTag();
		
		switch(row)
		{
		case INDEX_SERVER_NAME:
		case INDEX_LAN_ADDRESS:
		case INDEX_PASSWORD:
			showEditDialog(row);
			break;
		case INDEX_ASSOCIATED_WIFI:
			showWifiEditDialog();
			break;
		case INDEX_AUTO_CONNECT:
			// Flips the flag at once, with no dialog; it is persisted only on save.
			switchAutoConnect();
			break;
		case INDEX_SAVE:
			// Finishes the activity, so nothing after this call has further effect.
			saveNewConnectionData();
		default:
			break;
		}
	}
	
	private void switchAutoConnect() {
		autoConnect = !autoConnect;
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies all five working fields onto the Connection loaded in onCreate and persists it
	 * through update. It then sets RESULT_OK before finish, so the caller sees the change.
	 */
	private void saveNewConnectionData() {
		connection.name = newConnectionName;
		connection.lanAddress = newLanAddress;
		connection.password = newPassword;
		connection.associatedWiFi = associatedWiFi;
		connection.autoConnect = autoConnect;
		connectionManager.update(connection);
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Text dialog for the Wi-Fi name, with an extra Choose button that replaces it with a list of
	 * the device's configured networks.
	 */
	private void showWifiEditDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		final EditText field = (EditText)dialogView.findViewById(R.id.dialoganswer);
        builder.setView(dialogView);

		builder.setTitle(R.string.connectionWiFi);
		// Prefilled with the current name and fully selected on focus, so typing replaces it.
		field.setText(associatedWiFi);
		field.setSelectAllOnFocus(true);
		// Plain text with no masking or capitalisation, so the name is kept exactly as typed.
		field.setInputType(InputType.TYPE_CLASS_TEXT);
		
		//zamknij dialog i zapisz zmianę, kiedy user zatwierdzi enterem
		field.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
                    String data = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                    updateItemDate(INDEX_ASSOCIATED_WIFI, data);
                    hideKeyboard(dialogView);
                    // Done has no button to close the dialog, so it dismisses the stored popup
                    // itself.
                    if(popup != null)
                    	popup.dismiss();
                    handled = true;
                }
				return handled;
			}
		});
		
		//zapisz zmianę
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String data = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				updateItemDate(INDEX_ASSOCIATED_WIFI, data);
				hideKeyboard(dialogView);
			}
		});
		
		//anuluj i zamknij okno
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(dialogView);
			}
		});
		
		//anuluj i otworz nową ramkę wyboru sieci wifi
		builder.setNeutralButton(R.string.choose, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(dialogView);
				// The network chosen from the list is stored through updateItemDate, not through
				// this dialog's text field.
				showAssociatedNetworkList();
				dialog.dismiss();
			}
		});
		popup = builder.show();
		showKeyboard(dialogView);
	}

	/**
	 * Same flow as the Wi-Fi dialog, without Choose. The input type depends on the row: sentence
	 * capitals for the name, a URI keyboard for the address and masked text for the password.
	 */
	private void showEditDialog(int row)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		final EditText field = (EditText)dialogView.findViewById(R.id.dialoganswer);
        builder.setView(dialogView);
		final int itemIndex = row;
		
		//wypelnij pole i ustaw tytuł
		switch(itemIndex)
		{
		case INDEX_SERVER_NAME:
			builder.setTitle(R.string.connectionName);
			field.setText(newConnectionName);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		case INDEX_LAN_ADDRESS:
			builder.setTitle(R.string.connectionLanAddress);
			field.setText(newLanAddress);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			break;
		case INDEX_PASSWORD:
			builder.setTitle(R.string.password);
			field.setText(newPassword);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		default:
			break;
		}
		
		//zamknij dialog i zapisz zmianę, kiedy user zatwierdzi enterem
		field.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
                    String data = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                    updateItemDate(itemIndex, data);
                    hideKeyboard(dialogView);
                    if(popup != null)
                    	popup.dismiss();
                    handled = true;
                }
				return handled;
			}
		});
		
		//zapisz zmianę
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String data = ((EditText)dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				updateItemDate(itemIndex, data);
				hideKeyboard(dialogView);
			}
		});
		
		//anuluj i zamknij okno
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(dialogView);
			}
		});
		
		// show() returns the created dialog, which the Done listener uses to dismiss it.
		popup = builder.show();
		// Opens the keyboard as soon as the dialog appears.
		showKeyboard(dialogView);
    }
	
	/**
	 * Lists the Wi-Fi networks saved on the device and stores the name the user taps. When Wi-Fi
	 * is off, it shows only a short toast and no list, because configured networks are read
	 * through WifiManager.
	 */
	@SuppressWarnings("deprecation")
	private void showAssociatedNetworkList()
	{
		final WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		
		if(!wifi.isWifiEnabled())
		{
			Toast.makeText(this, R.string.toastWifiNotEnabled, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.selectWifi);
			List<WifiConfiguration> wifiNetworks = wifi.getConfiguredNetworks();
			int id = 0;
			// Sized to the network list and filled in the same order, so a tapped item's position
			// indexes straight into this array.
			final String[] ssidNames = new String[wifiNetworks.size()];
			
			for(WifiConfiguration wc: wifiNetworks)
			{
				String ssid = wc.SSID;
				//usuń cudzysłowy otaczające nazwę sieci
				if(ssid.length() > 0 && ssid.charAt(0) == '"' && wc.SSID.charAt(ssid.length()-1) == '"')
					ssid = ssid.substring(1, ssid.length()-1);
				ssidNames[id++] = ssid;
			}
			
			builder.setItems(ssidNames, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			    	// The list dialog closes itself on a tap; the chosen name replaces the working
			    	// Wi-Fi value and redraws the list.
			    	updateItemDate(INDEX_ASSOCIATED_WIFI, ssidNames[item]);
			    }
			});
			builder.show();
		}
	}
	
	/**
	 * Only the connection name is checked. An empty name is rejected with a toast and the old name
	 * is kept, while an empty address, password or Wi-Fi name is stored as is.
	 */
	protected void updateItemDate(int row, String data)
	{
		switch(row)
		{
		case INDEX_SERVER_NAME:
			if(data.length() > 0)
				newConnectionName = data;
			else
				Toast.makeText(this, R.string.toastInvalidName, Toast.LENGTH_LONG).show();
			break;
		case INDEX_LAN_ADDRESS:
			newLanAddress = data;
			break;
		case INDEX_PASSWORD:
			newPassword = data;
			break;
		case INDEX_ASSOCIATED_WIFI:
			associatedWiFi = data;
			break;
		default:
			break;
		}
	
		// Makes the ListView call getView again, so the row texts reflect the new value.
		listAdapter.notifyDataSetChanged();
	}
	
    protected void showKeyboard(View view)
    {
		if(view != null)
		{
    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    		// Forces the keyboard open at window level, then asks for it on the dialog view.
    		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    		mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}  
    }
    
    protected void hideKeyboard(View view)
    {
		if(view != null)
		{
    		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    		// Hides the keyboard tied to the dialog view's window.
    		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
    }
	
    /**
     * Has no backing items; getCount fixes the row count and getView builds each row from the
     * working fields.
     */
    private class ListAdapter extends ArrayAdapter<Connection>
	{
		public ListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}

	    @Override
        public int getCount()
        {
            return 6;
        }

		public View getView(int row, View view, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a fresh row and does not reuse the recycled view; only the
			// section chosen below is made visible and tagged.
			view = inflater.inflate(R.layout.server_configuration_item, null);

			View rowImageView = null;
			switch(row)
			{
			case INDEX_LAN_ACCESS_LABEL:
				rowImageView = view.findViewById(R.id.configurationItemLabel);
				((TextView)view.findViewById(R.id.labelText)).setText(R.string.configurationLocalAccessLabel);
				break;
			case INDEX_SERVER_NAME:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionName);
				TextView viewText = ((TextView)view.findViewById(R.id.itemValue));
				viewText.setText(newConnectionName);
				break;
			case INDEX_LAN_ADDRESS:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionLanAddress);
				viewText = ((TextView)view.findViewById(R.id.itemValue));
				viewText.setText(newLanAddress);
				break;
			case INDEX_PASSWORD:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.password);
				viewText = ((TextView)view.findViewById(R.id.itemValue));
				// Any non-empty password shows as five asterisks, whatever its length, and an
				// empty one shows the none string.
				if(newPassword.equals(""))
					viewText.setText(R.string.noneValue);
				else
					viewText.setText("*****");
				break;
			case INDEX_ASSOCIATED_WIFI:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionWiFi);
				viewText = ((TextView)view.findViewById(R.id.itemValue));
				viewText.setText(associatedWiFi);
				break;
			case INDEX_AUTO_CONNECT:
				rowImageView = view.findViewById(R.id.configurationItemRow);
				rowImageView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView)view.findViewById(R.id.itemName)).setText(R.string.connectionAssociate);
				viewText = ((TextView)view.findViewById(R.id.itemValue));
				// Shows the localized yes or no text for the current working flag.
				viewText.setText(autoConnect ? getString(R.string.buttonYes) : getString(R.string.buttonNo));
				break;
			case INDEX_SAVE:
				rowImageView = view.findViewById(R.id.configurationItemButton);
				rowImageView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView)view.findViewById(R.id.buttonText)).setText(R.string.save);
				((ImageView)view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_save);
				break;
			default:
				break;
			}
			// Rows outside the switch leave this null, so nothing is shown or tagged for them.
			if(rowImageView != null)
			{
				rowImageView.setVisibility(View.VISIBLE);
				rowImageView.setTag(row);
			}
			return view;
		}
	}
	
    /**
     * Keys must match those written in onSaveInstanceState; a null bundle leaves the values copied
     * from the connection.
     */
    private void loadInstanceState(Bundle instanceState)
    {
    	if(instanceState != null)
    	{
    		newConnectionName = instanceState.getString("connectionName");
    		newLanAddress = instanceState.getString("lanAddress");
    		newPassword = instanceState.getString("password");
    		associatedWiFi = instanceState.getString("associatedWiFi");
    		autoConnect = instanceState.getBoolean("autoConnect");
        }
    }
    
	/**
	 * Saves the working fields, not the connection, so unsaved edits survive recreation without
	 * being persisted.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("connectionName", newConnectionName);
		outState.putString("lanAddress", newLanAddress);
		outState.putString("password", newPassword);
		outState.putString("associatedWiFi", associatedWiFi);
		outState.putBoolean("autoConnect", autoConnect);
		super.onSaveInstanceState(outState);
	}

	private void setHeaderName(String headerName)
	{
    	TextView header = (TextView)findViewById(R.id.serverConfigurationHeader);
    	header.setText(headerName);
	}
}
