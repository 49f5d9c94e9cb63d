/*
 * Edits one server connection through a nine-row list, where tapping a row either opens a dialog
 * or runs an action. A confirmed dialog answer is written into the shared connection field, and
 * the list is then redrawn. Connect probes the server with RestClient.systemStatus and fills the
 * name, UUID and Wi-Fi from the reply. Save has two paths: an existing connection is updated
 * directly, while a new one first goes through systemStatus and then allPanels. If allPanels fails
 * with a result, the user is asked for a password and the check is retried; on success the
 * connection is merged or added. The activity result stays RESULT_CANCELED unless a save succeeds,
 * and new connections return their stored id in the "connectionId" extra.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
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

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.PasswordDialogListener;
import eu.evlavan.homer.listener.RestClientListener;

import java.util.List;

/**
 * Acts as the click listener for every list row and as the RestClient listener for the plain
 * Connect probe; the save flow uses its own anonymous listeners.
 */
public class ConnectionEditActivity extends Activity implements View.OnClickListener, RestClientListener {

    /**
     * These indexes serve both as list positions in ListAdapter.getView and as the view tags that
     * onClick switches on, so getCount must cover 0 through 8.
     */
    private static final int INDEX_CONNECTION_LAN = 0;
    private static final int INDEX_CONNECTION_WAN = 1;
    private static final int INDEX_CONNECTION_PASSWORD = 2;
    private static final int INDEX_CONNECTION_CONNECT = 3;
    private static final int INDEX_CONNECTION_NAME = 4;
    private static final int INDEX_CONNECTION_COLOR = 5;
    private static final int INDEX_CONNECTION_WIFI = 6;
    private static final int INDEX_CONNECTION_ASSOCIATE = 7;
    private static final int INDEX_CONNECTION_SAVE = 8;

    /**
     * Chooses the save path: true sends the connection through the server check and add or merge
     * flow, false updates it in place.
     */
    private Boolean isNewConnection;
    private Connection connection;
    private RestClient restClient;
    private ProgressDialog progressDialog;
    private ConnectionManager connectionManager;
    private ListAdapter listAdapter;
    /**
     * Holds the last edit dialog shown so that the keyboard's Done action can close it, which the
     * dialog's own buttons do by themselves.
     */
    private AlertDialog popup = null;
    /**
     * When this is still false at save time for a new connection, the password is replaced by
     * Configuration.DEFAULT_PASSWORD. It is set to true on opening the password row, even if that
     * dialog is then cancelled.
     */
    private boolean hasPasswordEdited;

    public void onCreate(Bundle b) {
        super.onCreate(b);
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.connection_edit);

        connectionManager = new ConnectionManager(this);

        // A missing extra yields -1, which selects the new-connection branch.
        long connectionId = getIntent().getLongExtra("connectionId", -1);
        if (connectionId > -1) {
            connection = connectionManager.getConnection(connectionId);
            TextView title = (TextView) findViewById(R.id.connectionEditHeader);
            title.setText(connection.name);
            isNewConnection = false;
            hasPasswordEdited = true;
        } else {
            // Color defaults come from the rotator fed with the saved count plus one; with two
            // stored connections it receives 3.
            connection = new Connection();
            // default connection.color
            connection.color = ConnectionColor.getByIndexRotator(connectionManager.getConnections().size() + 1);
            ((TextView) findViewById(R.id.connectionEditHeader)).setText(R.string.addNewServerLabel);
            isNewConnection = true;
            hasPasswordEdited = false;
        }
        // The adapter reads the connection field each time a row is drawn, so restoring fields
        // further down still shows up without rebuilding the list.
        ListView itemsLv = (ListView) findViewById(R.id.editItems);
        listAdapter = new ListAdapter(this, R.layout.editconnection_item);
        itemsLv.setAdapter(listAdapter);

        restClient = new RestClient(this);
        restClient.setConnectionManager(connectionManager);

        // Only the fields written in onSaveInstanceState come back. hasPasswordEdited is not in
        // the bundle, so after recreation it keeps the value set in the branch above.
        if (b != null) {
            connection.name = b.getString("connection.name");
            connection.lanAddress = b.getString("connection.lanAddress");
            connection.wanAddress = b.getString("connection.wanAddress");
            connection.deviceUUID = b.getString("connection.deviceUUID");
            connection.password = b.getString("connection.password");
            connection.color = b.getInt("connection.color");
            isNewConnection = b.getBoolean("isNewConnection");
            connection.associatedWiFi = b.getString("connection.associatedWiFi");
            connection.autoConnect = b.getBoolean("connection.autoConnect");

        }
        // Leaving with Back reports a cancel; only the save paths replace this with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes a pending Connect or Save spinner when the screen goes to the background; later
        // callbacks only call dismiss again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Each key must match the one read back in onCreate, or that field comes back as null or its
     * default.
     */
    @Override
    protected void onSaveInstanceState(Bundle b) {
        // connection
        b.putString("connection.name", connection.name);
        b.putString("connection.lanAddress", connection.lanAddress);
        b.putString("connection.wanAddress", connection.wanAddress);
        b.putString("connection.password", connection.password);
        b.putString("connection.deviceUUID", connection.deviceUUID);
        b.putInt("connection.color", connection.color);
        b.putBoolean("isNewConnection", isNewConnection);
        b.putString("connection.associatedWiFi", connection.associatedWiFi);
        b.putBoolean("connection.autoConnect", connection.autoConnect);
        super.onSaveInstanceState(b);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
        // The tag was set in ListAdapter.getView and holds one of the INDEX_CONNECTION constants.
        final int questionIndex = (Integer) v.getTag();
        // The color question has no text field, so it neither calls setView nor opens the
        // keyboard.
        Boolean colorQuestion = false;
        EditText answerEt = null;

        switch (questionIndex) {
            case INDEX_CONNECTION_LAN:
                ad.setView(dialogView);
                ad.setTitle(R.string.connectionLanAddress);
                answerEt = (EditText) dialogView.findViewById(R.id.dialoganswer);
                answerEt.setText(connection.lanAddress);
                answerEt.setSelectAllOnFocus(true);
                answerEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case INDEX_CONNECTION_WAN:
                ad.setView(dialogView);
                ad.setTitle(R.string.connectionWanAddress);
                answerEt = (EditText) dialogView.findViewById(R.id.dialoganswer);
                answerEt.setText(connection.wanAddress);
                answerEt.setSelectAllOnFocus(true);
                answerEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            case INDEX_CONNECTION_PASSWORD:
                ad.setView(dialogView);
                ad.setTitle(R.string.connectionPassword);
                answerEt = (EditText) dialogView.findViewById(R.id.dialoganswer);
                answerEt.setText(connection.password);
                answerEt.setSelectAllOnFocus(true);
                answerEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Set as soon as the dialog opens, not when it is confirmed.
                hasPasswordEdited = true;
                break;
            case INDEX_CONNECTION_NAME:
                ad.setView(dialogView);
                ad.setTitle(R.string.connectionName);
                answerEt = (EditText) dialogView.findViewById(R.id.dialoganswer);
                answerEt.setText(connection.name);
                answerEt.setSelectAllOnFocus(true);
                answerEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case INDEX_CONNECTION_COLOR:
                colorQuestion = true;
                ad.setTitle(R.string.connectionColor);
                break;
            case INDEX_CONNECTION_WIFI:
                ad.setView(dialogView);
                ad.setTitle(R.string.connectionWiFi);
                answerEt = (EditText) dialogView.findViewById(R.id.dialoganswer);
                answerEt.setText(connection.associatedWiFi);
                answerEt.setSelectAllOnFocus(true);
                answerEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                // Choose closes this text dialog and replaces it with a list of the device's saved
                // networks.
                ad.setNeutralButton(R.string.choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(dialogView);
                        showAssociatedNetworkList();
                        dialog.dismiss();
                    }
                });
                break;
            // Connect, Save and the auto-connect row act at once and build no dialog.
            case INDEX_CONNECTION_CONNECT:
                connect();
                return;
            case INDEX_CONNECTION_SAVE:
                save();
                return;
            case INDEX_CONNECTION_ASSOCIATE:
                // Toggles auto-connect: passing 0 when it is on and 1 when it is off, since
                // updateConnection treats anything above 0 as true. For example, true becomes 0
                // and is stored as false.
                updateConnection(INDEX_CONNECTION_ASSOCIATE, null, (connection.autoConnect) ? 0 : 1);
                return;
            default:
                return;
        }

        if (colorQuestion) {
            // ColorNames holds string resource ids, and a color's position in it is the value
            // stored in connection.color.
            String[] colors = new String[ConnectionColor.ColorNames.length];
            for (int i = 0; i < ConnectionColor.ColorNames.length; i++) {
                colors[i] = getString(ConnectionColor.ColorNames[i]);
            }
            // keep the current color when confirmed without a new selection
            dialogView.setTag(connection.color);
            // Picking an item only records its index in the tag; nothing is written until OK is
            // pressed.
            ad.setSingleChoiceItems(colors, connection.color, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogView.setTag(which);
                }
            });
        } else {
            // Text questions ignore indexValue in updateConnection, so 0 is just a placeholder
            // that keeps the Integer cast in the OK handler working.
            dialogView.setTag(0);
        }

        if (answerEt != null) {
            // answerEt is null only for the color question, which has no keyboard.
            answerEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The keyboard's Done commits the answer the same way OK does.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Reads the field through dialogView rather than answerEt so the same
                        // lookup serves every text question.
                        String stringAnswer = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText()
                                .toString();
                        updateConnection(questionIndex, stringAnswer, (Integer) dialogView.getTag());
                        hideKeyboard(dialogView);
                        if (popup != null) {
                            popup.dismiss();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // For the color dialog, dialogView was inflated but never shown. The lookup still finds
        // its empty EditText, and the color branch of updateConnection uses only the tag.
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String stringAnswer = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                updateConnection(questionIndex, stringAnswer, (Integer) dialogView.getTag());
                hideKeyboard(dialogView);
            }
        });
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(dialogView);
            }
        });

        // Stored so the Done listener above can close it; the keyboard is shown only after the
        // dialog exists.
        popup = ad.show();
        if (!colorQuestion) {
            showKeyboard(dialogView);
        }
    }

    /**
     * Builds a pick list from the networks saved on the device, which is possible only while Wi-Fi
     * is on; otherwise only a toast appears.
     */
    private void showAssociatedNetworkList() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            Toast.makeText(this, R.string.toastWifiNotEnabled, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.selectWifi);

            List<WifiConfiguration> wifiNetworks = wifi.getConfiguredNetworks();
            final String[] ssidNames = new String[wifiNetworks.size()];
            int i = 0;
            for (WifiConfiguration wifiConfiguration : wifiNetworks) {
                String ssid = wifiConfiguration.SSID;
                // Saved SSIDs are usually wrapped in double quotes, so a stored "Home" is shown
                // and saved as Home. Names without the surrounding quotes pass unchanged.
                if (ssid.length() > 0 && ssid.charAt(0) == '"'
                        && ssid.charAt(wifiConfiguration.SSID.length() - 1) == '"') {
                    ssid = wifiConfiguration.SSID.substring(1, wifiConfiguration.SSID.length() - 1);
                }
                ssidNames[i++] = ssid;
            }
            ad.setItems(ssidNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list position is passed as indexValue, but the Wi-Fi branch stores only
                    // the name.
                    updateConnection(INDEX_CONNECTION_WIFI, ssidNames[which], which);
                }
            });
            ad.show();
        }
    }

    /**
     * Every edit made through a dialog ends here. indexValue matters only for color and
     * auto-connect, and stringValue for the other rows.
     */
    private void updateConnection(int index, String stringValue, int indexValue) {
        switch (index) {
            case ConnectionEditActivity.INDEX_CONNECTION_LAN:
                connection.lanAddress = stringValue;
                break;
            case ConnectionEditActivity.INDEX_CONNECTION_WAN:
                connection.wanAddress = stringValue;
                // A non-empty WAN address enables WAN remote access, and an empty one disables it;
                // the OK handler always passes a non-null string here.
                if (connection.wanAddress.length() > 0) {
                    connection.remoteAccessMode = ServerRemoteAccessMode.WAN;
                } else {
                    connection.remoteAccessMode = ServerRemoteAccessMode.DISABLED;
                }
                break;
            case ConnectionEditActivity.INDEX_CONNECTION_NAME:
                connection.name = stringValue;
                break;
            case ConnectionEditActivity.INDEX_CONNECTION_PASSWORD:
                connection.password = stringValue;
                break;
            case ConnectionEditActivity.INDEX_CONNECTION_COLOR:
                connection.color = indexValue;
                break;
            case ConnectionEditActivity.INDEX_CONNECTION_WIFI:
                connection.associatedWiFi = stringValue;
                break;
            case ConnectionEditActivity.INDEX_CONNECTION_ASSOCIATE:
                connection.autoConnect = (indexValue > 0) ? true : false;
                break;
        }
        // Redraws every row so that masked, empty or changed values show at once.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The activity itself is the listener, so the reply arrives in systemStatusResult or
     * restOperationFailed below. Connect only fills in fields; nothing is stored.
     */
    private void connect() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.show();
        restClient.systemStatus(this, connection);
    }

    private void save() {
        // An existing connection is stored as it is, with no server check and no connectionId
        // extra in the result.
        if (isNewConnection) {
            if (!hasPasswordEdited) {
                // A new connection whose password row was never opened is tried with the default
                // password first.
                connection.password = Configuration.DEFAULT_PASSWORD;
            }
            checkSystemAndPassword(connection);
        } else {
            connectionManager.update(connection);
            setResult(RESULT_OK);
            finish();
        }
    }

    protected void showKeyboard(View v) {
        if (v != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard up so text dialogs open ready for typing.
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    protected void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the dialog view's window token, so the keyboard closes together with the dialog
            // it served.
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Left empty because the Connect probe uses only systemStatus.
     */
    @Override
    public void restOperationResult(int restOperationType, Object... result) {
    }

    /**
     * Reached when the Connect probe fails; the spinner is removed before the error dialog
     * appears.
     */
    @Override
    public void restOperationFailed(RestOperation restOperation) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        showConnectionErrorDialog();
    }

    private void showConnectionErrorDialog() {
        // Posted to the UI thread so it can be called from any REST callback.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder ad = new AlertDialog.Builder(ConnectionEditActivity.this);
                ad.setTitle(R.string.error);
                ad.setMessage(R.string.configurationErrorNoServerFound);
                ad.setPositiveButton(R.string.ok, null);
                ad.show();
            }
        });
    }

    /**
     * Shown when the server answers but reports an empty name, which the save flow treats as not
     * yet set up.
     */
    private void showServerNotConfiguredDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder ad = new AlertDialog.Builder(ConnectionEditActivity.this);
                ad.setTitle(R.string.error);
                ad.setMessage(R.string.serverNotConfigured);
                ad.setPositiveButton(R.string.back, null);
                ad.show();
            }
        });
    }

    @Override
    public void systemStatusResult(HomerInfo homerInfo) {
        // A null reply only removes the spinner, without an error dialog.
        if (homerInfo == null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            // A name typed by the user is kept; only an empty name takes the server's name.
            if (connection.name.length() == 0) {
                connection.name = homerInfo.getName();
            }
            connection.deviceUUID = homerInfo.getUUID();
            // When the server was reached over LAN, the phone's current Wi-Fi is taken as the
            // network to associate.
            if (connection.lastAddressType == AddressType.LAN) {
                WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String stringSsid = wifiInfo.getSSID();
                stringSsid = stringSsid == null ? "" : stringSsid;
                // The current SSID is usually quoted, so "Office" becomes Office. A value of
                // length 0 or 1, or one without a leading quote, is kept as it is.
                if (stringSsid.length() > 1 && stringSsid.charAt(0) == '\"') {
                    stringSsid = stringSsid.substring(1, stringSsid.length() - 1);
                }
                connection.associatedWiFi = stringSsid;
            }
            listAdapter.notifyDataSetChanged();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Second save step: it connects the manager to this connection and calls allPanels. Success
     * stores the connection, and a failure with a result asks for a password and calls this method
     * again.
     */
    private void checkPasswordAndShowDialogIfNeeded(final Connection connection) {
        connectionManager.connect(connection);

        restClient.allPanels(new RestClientListener() {

            @Override
            public void systemStatusResult(HomerInfo homerInfo) {
            }

            @Override
            public void restOperationResult(int restOperationType, Object... result) {
                // Marks success before either branch; both branches then add the connectionId
                // extra.
                setResult(RESULT_OK);

                // update connection
                if (connectionManager.hasSimilarConnection(connection.deviceUUID)) {
                    connectionManager.updateConnection(connection);
                    connectionManager.reload();
                    // Looked up again after reload so the returned id is the stored one.
                    final Connection updatedConnection = connectionManager.getConnection(connection.deviceUUID);
                    AlertDialog.Builder ad = new AlertDialog.Builder(ConnectionEditActivity.this);
                    ad.setMessage(getString(R.string.connectionUpdated, connection.name));
                    ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent backIntent = new Intent();
                            backIntent.putExtra("connectionId", updatedConnection.id);
                            setResult(RESULT_OK, backIntent);
                            finish();
                        }
                    });
                    // Not cancelable, so the only way out is OK, which returns the id and closes
                    // the screen.
                    ad.setCancelable(false);
                    ad.show();
                } else {
                    // Otherwise the connection is added, and its new id is read back by UUID after
                    // reload.
                    connectionManager.addConnection(connection, true);
                    connectionManager.reload();
                    Connection newConnection = connectionManager.getConnection(connection.deviceUUID);
                    Intent backIntent = new Intent();
                    backIntent.putExtra("connectionId", newConnection.id);
                    setResult(RESULT_OK, backIntent);
                    finish();
                }
            }

            @Override
            public void restOperationFailed(RestOperation restOperation) {
                // Only an ALL_PANELS failure that carries a result leads to the password prompt. Every
                // other failure is treated as no server found.
                if (restOperation.getType() == RestOperationType.ALL_PANELS
                        && restOperation.getResult() != null && restOperation.getResult().result != null) {
                    checkPasswordAndStore(connection);
                } else {
                    Log.e("homer", "connection error");
                    showConnectionErrorDialog();
                }
            }
        });
    }

    private void checkSystemAndPassword(final Connection connection) {
        // Reuses a spinner that is already showing, for example when Save follows a retry, rather
        // than stacking a second one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.connecting));
            progressDialog.show();
        }

        // First save step: a reply with a name continues to allPanels, while an empty name or a
        // failure stops with a dialog.
        restClient.systemStatus(new RestClientListener() {

            @Override
            public void systemStatusResult(HomerInfo homerInfo) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Cleared so the next check builds a new spinner instead of reusing a dismissed
                // one.
                progressDialog = null;

                if (homerInfo.getName().equals("")) {
                    showServerNotConfiguredDialog();
                } else {
                    if (connection.name.length() == 0) {
                        connection.name = homerInfo.getName();
                    }
                    // The UUID is always taken from the server, because the later merge and lookup
                    // are keyed on it.
                    connection.deviceUUID = homerInfo.getUUID();
                    checkPasswordAndShowDialogIfNeeded(connection);
                }
            }

            @Override
            public void restOperationFailed(RestOperation restOperation) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showConnectionErrorDialog();
            }

            @Override
            public void restOperationResult(int restOperationType, Object... result) {
            }
        }, connection);
    }

    /**
     * Asks again after a rejected password. A saved password replaces connection.password and
     * clears the temporary one; otherwise the entry is used only as temporaryPassword. Either way
     * the allPanels check runs again, and cancelling leaves the screen open with nothing stored.
     */
    private void checkPasswordAndStore(final Connection connection) {
        // wrong password, ask for password
        Toast.makeText(ConnectionEditActivity.this, R.string.badPassword, Toast.LENGTH_SHORT).show();
        DialogCreator.showPasswordDialog(this, new PasswordDialogListener() {
            @Override
            public void passwordEntered(String password, boolean save) {
                if (save) {
                    connection.temporaryPassword = "";
                    connection.password = password;
                } else {
                    connection.temporaryPassword = password;
                }
                checkPasswordAndShowDialogIfNeeded(connection);
            }

            @Override
            public void dialogCanceled(int dialogType) {
            }
        });
    }

    /**
     * Holds no items. The count is fixed and each row is drawn from its position and the outer
     * connection field.
     */
    private class ListAdapter extends ArrayAdapter<Connection> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Nine rows, one for each INDEX_CONNECTION constant from 0 to 8.
            return 9;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.editconnection_item, null);
            }
            View rowLL = view.findViewById(R.id.elementRow);
            View buttonLL = view.findViewById(R.id.elementButton);

            // A recycled view may have been a button row, so visibility is reset on each call
            // before the switch picks the layout.
            rowLL.setVisibility(View.VISIBLE);
            buttonLL.setVisibility(View.GONE);

            // Both layouts share the activity's listener; the tag set below tells onClick which
            // row was tapped.
            rowLL.setOnClickListener(ConnectionEditActivity.this);
            buttonLL.setOnClickListener(ConnectionEditActivity.this);

            final TextView itemName = (TextView) view.findViewById(R.id.itemName);
            final TextView itemValue = (TextView) view.findViewById(R.id.itemValue);
            final TextView buttonName = (TextView) view.findViewById(R.id.buttonName);
            final ImageView buttonIcon = (ImageView) view.findViewById(R.id.buttonIcon);

            switch (index) {
                case INDEX_CONNECTION_LAN:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_LAN));
                    itemName.setText(R.string.connectionLanAddress);
                    itemValue.setText(connection.lanAddress);
                    // Overrides the line above, so an empty address shows the none label instead
                    // of a blank.
                    itemValue.setText((connection.lanAddress.length() == 0) ? getString(R.string.noneValue)
                            : connection.lanAddress);
                    break;
                case INDEX_CONNECTION_WAN:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_WAN));
                    itemName.setText(R.string.connectionWanAddress);
                    itemValue.setText(connection.wanAddress);
                    itemValue.setText((connection.wanAddress.length() == 0) ? getString(R.string.noneValue)
                            : connection.wanAddress);
                    break;
                case INDEX_CONNECTION_PASSWORD:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_PASSWORD));
                    itemName.setText(R.string.connectionPassword);
                    itemValue.setText(connection.password);
                    // The password is never shown; any non-empty value appears as five asterisks.
                    itemValue.setText((connection.password.length() == 0) ? getString(R.string.noneValue) : "*****");
                    break;
                case INDEX_CONNECTION_CONNECT:
                    buttonLL.setTag(Integer.valueOf(INDEX_CONNECTION_CONNECT));
                    buttonName.setText(R.string.connect);
                    buttonIcon.setBackgroundResource(R.drawable.icon_edit);
                    buttonLL.setVisibility(View.VISIBLE);
                    rowLL.setVisibility(View.GONE);
                    break;
                case INDEX_CONNECTION_NAME:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_NAME));
                    itemName.setText(R.string.connectionName);
                    itemValue.setText((connection.name.length() == 0) ? getString(R.string.noneValue) : connection.name);
                    break;
                case INDEX_CONNECTION_SAVE:
                    buttonLL.setTag(Integer.valueOf(INDEX_CONNECTION_SAVE));
                    buttonName.setText(R.string.save);
                    buttonIcon.setBackgroundResource(R.drawable.icon_save);
                    buttonLL.setVisibility(View.VISIBLE);
                    rowLL.setVisibility(View.GONE);
                    break;
                case INDEX_CONNECTION_COLOR:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_COLOR));
                    itemName.setText(R.string.connectionColor);
                    // A color of -1 shows the none label; any other value is used as an index into
                    // ColorNames.
                    itemValue
                            .setText(
                                    (connection.color == -1) ? getString(R.string.noneValue)
                                            : getString(ConnectionColor.ColorNames[connection.color]));
                    break;
                case INDEX_CONNECTION_WIFI:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_WIFI));
                    itemName.setText(R.string.connectionWiFi);
                    // The Wi-Fi value is shown raw and stays blank when no network is associated.
                    itemValue.setText(connection.associatedWiFi);
                    break;
                case INDEX_CONNECTION_ASSOCIATE:
                    rowLL.setTag(Integer.valueOf(INDEX_CONNECTION_ASSOCIATE));
                    itemName.setText(R.string.connectionAssociate);
                    itemValue
                            .setText((connection.autoConnect) ? getString(R.string.buttonYes) : getString(R.string.buttonNo));
                    break;
            }
            return view;
        }
    }
}
