/*
 * Lets the user sign in to a cloud account, download the account's servers, and turn a chosen
 * server into a saved connection that is handed back to the calling activity. A list shows fixed
 * rows for email, password and a download button, followed by one row per server in
 * currentServers; every tap comes back through onClick using the row position stored as the view's
 * tag. Login and connection checks run on worker threads, and their results return to the UI
 * thread through runOnUiThread. Picking a server runs a chain of steps: a system status check, a
 * password dialog, a panel request, then storing or updating the connection and finishing with its
 * id.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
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

import com.fif.fhomeradio.R;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.PasswordDialogListener;
import eu.evlavan.homer.listener.RestClientListener;
import eu.evlavan.homer.utils.Validator;
import eu.evlavan.homer.whproxy.CServer;
import eu.evlavan.homer.whproxy.WHProxyManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's click handler, the REST client's listener and the password dialog's listener.
 * Most of its state sits in the fields below and is shared between the UI thread and the worker
 * threads started here.
 */
public class ServerCloudListActivity extends Activity implements View.OnClickListener, RestClientListener, PasswordDialogListener {

    /**
     * Fixed row positions in the list. Server rows start at INDEX_SERVER_LIST, and onClick and
     * getView turn a position back into a server index by subtracting it.
     */
    private static final int INDEX_EMAIL_FIELD = 0;
    private static final int INDEX_PASSWORD_FIELD = 1;
    private static final int INDEX_GET_LIST_BUTTON = 2;
    private static final int INDEX_SERVER_LIST = 3;

    private ListAdapter listAdapter;
    private String email = "";
    private String password = "";

    /**
     * Its length decides how many server rows the adapter reports. It starts empty and is replaced
     * whole by a download or by restored instance state.
     */
    private CServer[] currentServers = new CServer[0];

    /**
     * Holds the most recently shown dialog, so onDestroy and the edit dialogs' Done handlers can
     * dismiss it.
     */
    private AlertDialog popup;
    private ProgressDialog progressDialog;

    private ConnectionManager connectionManager;
    private WHProxyManager proxyManager;
    /**
     * Set in systemStatusResult, then read by passwordEntered and restOperationResult. Those
     * callbacks therefore work only after a status result has arrived.
     */
    private Connection connection;
    private RestClient restClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flag has to be set before setContentView, so that the window is laid out
        // with it.
        boolean showFullscreen = UserSettings.getInstance(this).getBoolean("systemBar");
        if (showFullscreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.server_configuration);

        connectionManager = new ConnectionManager(this);
        proxyManager = new WHProxyManager(this);
        restClient = new RestClient(this);
        restClient.setConnectionManager(connectionManager);

        setHeaderName(getString(R.string.configurationRemoteCloudName));
        ListView listView = (ListView)findViewById(R.id.serverConfigurationItems);
        listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
        listView.setAdapter(listAdapter);

        // The stored email comes from the same "proxy" preferences that onLoggedIn writes after a
        // successful login.
        SharedPreferences prefs = getSharedPreferences("proxy", Context.MODE_PRIVATE);
        email = prefs.getString("email", "");

        // This runs last because it calls proxyManager.setAccount, so proxyManager must already
        // exist. A saved email also replaces the one just read from preferences.
        loadInstanceState(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the activity goes away is dismissed here, and its reference
        // is cleared.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Servers are stored as one JSON string each, and the key is written only when there is at
     * least one server. The password and the proxy account are saved as well, so a recreated
     * activity can go on without a new login.
     */
    protected void onSaveInstanceState(Bundle outState){
        if (currentServers.length > 0) {
            ArrayList<String> serverStrings = new ArrayList<String>();
            for (int i = 0; i < currentServers.length; i++)
            {
                serverStrings.add(currentServers[i].toJSONString());
            }
            outState.putStringArrayList("servers", serverStrings);
        }

        outState.putString("email", email);
        outState.putString("password", password);
        outState.putString("account", proxyManager.getAccount());
        super.onSaveInstanceState(outState);
    }

    private void loadInstanceState(Bundle savedInstanceState)
    {
        // On a first launch the bundle is null, and the field defaults and the preference email
        // are kept.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("servers")) {
                ArrayList<String> storedServers = savedInstanceState.getStringArrayList("servers");
                // The array is sized from the stored list, so the restored row count matches the
                // one that was saved.
                this.currentServers = new CServer[storedServers.size()];
                for (int i = 0; i < currentServers.length; i++) {
                    try {
                        this.currentServers[i] = CServer.fromJSONObject(new JSONObject(storedServers.get(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.email = savedInstanceState.getString("email");
            this.password = savedInstanceState.getString("password");
            proxyManager.setAccount(savedInstanceState.getString("account"));
        }
    }

    private void setHeaderName(String headerName){
        TextView header = (TextView)findViewById(R.id.serverConfigurationHeader);
        header.setText(headerName);
    }

    /**
     * getView sets the tag to the row position as an Integer, and the first three positions map to
     * fixed actions.
     */
    public void onClick(View view){
        int itemIndex = (Integer)view.getTag();

        switch (itemIndex){
            case INDEX_EMAIL_FIELD:
                showEmailEditDialog();
                break;
            case INDEX_PASSWORD_FIELD:
                showPasswordEdit();
                break;
            case INDEX_GET_LIST_BUTTON:
                getCloudServerList();
                break;
            default:

                // Turns a list position into a server index. For example, position 4 minus 3 gives
                // index 1, the second server. A position outside the current array is ignored.
                itemIndex -= INDEX_SERVER_LIST;
                if (itemIndex >= 0 && itemIndex < currentServers.length) {
                    CServer cServer = currentServers[itemIndex];
                    createConnectionFromCloudServer(cServer);
                }
                break;
        }
    }

    /**
     * Checks run in this order: email present, email valid, password present, network up. Only the
     * first failing check produces an alert, and the login starts only when all of them pass.
     */
    private void getCloudServerList() {
        if (email.equals("")) {
            showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
        } else if (!checkEmail(email)) {
            showAlertInfoDialog(R.string.error, R.string.emailInvalidMessage);
        } else if (password.equals("")) {
            showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
        } else if (!isNetworkConnection()) {
            showAlertInfoDialog(R.string.error, R.string.noInternetConnection);
        } else {
            // The progress dialog is shown on the UI thread before the worker starts. The worker's
            // own code hides it afterwards.
            showProgress(getString(R.string.downloadingServers));

            // proxyManager.login runs off the UI thread. Every result it produces is posted back
            // through the helper methods that use runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    runLoginProcess();
                }
            }).start();
        }
    }

    private boolean isNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network at all, and also when one exists but is
        // not connected.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

    /**
     * Runs on the worker thread. The progress dialog is hidden before the result is handled, so
     * each branch starts with no spinner showing.
     */
    private void runLoginProcess() {
        int resultCode = proxyManager.login(email, password);
        hideProgressDialog();

        // STATUS_OK loads the servers. Codes 602, 605 and 607 and the connection-error status each
        // get their own message, and any other code is shown as a number in a generic error text.
        switch (resultCode) {
            case WHProxyManager.STATUS_OK:
                onLoggedIn();
                break;
            case 602:
                showAlertInfoDialog(R.string.error, R.string.invalidEmailOrPasswordMessage);
                break;
            case 605:
                showAlertInfoDialog(R.string.error, R.string.temporalyLocked);
                break;
            case 607:
                showAlertInfoDialog(R.string.error, R.string.accountNotActivated);
                break;
            case WHProxyManager.STATUS_CONNECTION_ERROR:
                showAlertInfoDialog(R.string.error, R.string.configurationErrorNoServerFound);
                break;
            default:
                String msg = getString(R.string.unknownServerErrorWithError, resultCode);
                showAlertInfoDialog(getString(R.string.error), msg);
        }
    }

    /**
     * The email is written to preferences only here, after a successful login, so the next launch
     * starts with the last email that worked. The password is never written to preferences.
     */
    private void onLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("proxy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", email);
        editor.commit();

        // The result replaces the whole list, so rows from an earlier download disappear. The list
        // the adapter reads changes on the UI thread, together with its notify.
        final CServer[] servers = proxyManager.getCurrentServers();

        if (servers == null || servers.length == 0) {
            // The alert does not stop the update below, so an empty result still replaces the rows
            // that were shown before.
            showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.serverListEmpty);
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                currentServers = servers;
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Must be called on the UI thread. Both callers run from onClick. It makes the dialog
     * non-cancelable, so it stays until hideProgressDialog runs.
     */
    private void showProgress(String text) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Safe to call from worker threads because it posts to the UI thread. Calling it again does
     * nothing more, since the reference is cleared after the first dismiss.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    private boolean checkEmail(String email) {
        return Validator.isValidEmail(email);
    }

    /**
     * Posts the dialog to the UI thread, so worker threads and REST callbacks can call it
     * directly. The shown dialog is kept in popup.
     */
    private void showAlertInfoDialog(final int title, final int content) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerCloudListActivity.this);
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setNegativeButton(R.string.ok, null);
                popup = builder.show();
            }
        });
    }

    /**
     * Same as the resource-id version, but takes ready-made text, such as the formatted
     * unknown-error message.
     */
    private void showAlertInfoDialog(final String title, final String content) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerCloudListActivity.this);
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setNegativeButton(R.string.ok, null);
                popup = builder.show();
            }
        });
    }

    /**
     * The email can be confirmed either with the keyboard's Done action or with the OK button.
     * Both store the text in email and refresh the list, so the email row shows the new value.
     * Cancel only hides the keyboard.
     */
    private void showEmailEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.emaildialog, null);

        TextView answerEditor = (TextView) dialogView.findViewById(R.id.dialoganswer);
        builder.setView(dialogView);
        builder.setTitle(R.string.email);
        answerEditor.setText(email);
        answerEditor.setSelectAllOnFocus(true);
        answerEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        answerEditor.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText editText = (EditText)dialogView.findViewById(R.id.dialoganswer);
                    String value = editText.getText().toString();
                    email = value;
                    listAdapter.notifyDataSetChanged();
                    hideKeyboard(dialogView);
                    // Done does not close the dialog the way a button does, so it is dismissed
                    // here through popup, which at this point holds this dialog.
                    if (popup != null) {
                        popup.dismiss();
                    }
                    result = true;
                }
                return result;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = (EditText)dialogView.findViewById(R.id.dialoganswer);
                String value = editText.getText().toString();
                email = value;
                listAdapter.notifyDataSetChanged();
                hideKeyboard(dialogView);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(dialogView);
            }
        });

        popup = builder.show();
        showKeyboard(dialogView);
    }

    /**
     * Works the same way as the email dialog but writes password. The field uses password input,
     * so the text is masked while it is typed.
     */
    private void showPasswordEdit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);

        EditText answerEditor = (EditText) dialogView.findViewById(R.id.dialoganswer);
        builder.setView(dialogView);
        builder.setTitle(R.string.password);
        answerEditor.setText(password);
        answerEditor.setSelectAllOnFocus(true);
        answerEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        answerEditor.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText editText = (EditText)dialogView.findViewById(R.id.dialoganswer);
                    String value = editText.getText().toString();
                    password = value;
                    listAdapter.notifyDataSetChanged();
                    hideKeyboard(dialogView);
                    if (popup != null) {
                        popup.dismiss();
                    }
                    result = true;
                }
                return result;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = (EditText)dialogView.findViewById(R.id.dialoganswer);
                String value = editText.getText().toString();
                password = value;
                listAdapter.notifyDataSetChanged();
                hideKeyboard(dialogView);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(dialogView);
            }
        });

        popup = builder.show();
        showKeyboard(dialogView);
    }

    /**
     * Runs on a worker thread. It builds a cloud-mode Connection from the chosen server, asks the
     * proxy manager for that device's proxy settings, and starts a status check. The result
     * arrives in systemStatusResult or restOperationFailed.
     */
    private void createConnectionFromCloudServer(final CServer server) {
        showProgress(getString(R.string.checkingServerConfig));

        new Thread(new Runnable() {
            public void run() {
                Connection newConnection = new Connection();
                newConnection.name = server.name;
                newConnection.deviceUUID = server.uuid;
                newConnection.proxySetting = proxyManager.getProxySettingForDevice(newConnection.deviceUUID);
                newConnection.remoteAccessMode = ServerRemoteAccessMode.CLOUD;
                newConnection.lanAddress = server.localIP;

                // When no proxy setting comes back for the device, the account email and password
                // are not attached, and the connection goes ahead without them.
                if (newConnection.proxySetting != null)
                {
                    newConnection.proxySetting.proxyLogin = email;
                    newConnection.proxySetting.proxyPassword = password;
                }
                connectionManager.connect(newConnection);
                // This activity is passed as the listener, so the chain continues in the callbacks
                // in the RestClientListener section.
                restClient.systemStatus(ServerCloudListActivity.this, newConnection);
            }
        }).start();

    }

    /**
     * Forces the soft keyboard open for a freshly shown dialog. It does nothing when the view is
     * null.
     */
    protected void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Uses the view's window token to close the keyboard, and does nothing when the view is null.
     */
    protected void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //=============================================================================================
    // RestClientListener
    //=============================================================================================

    @Override
    public void restOperationFailed(RestOperation operation) {
        // A failed panel request that still carries a result is reported as a wrong password.
        // Every other failure, including a failed status check, is reported as no server found.
        hideProgressDialog();
        if (operation.getType() == RestOperationType.ALL_PANELS &&
                operation.getResult() != null &&
                operation.getResult().result != null) {
            showAlertInfoDialog(R.string.error, R.string.badPassword);
        } else {
            showAlertInfoDialog(R.string.error, R.string.configurationErrorNoServerFound);
        }
    }

    @Override
    public void restOperationResult(int restOperationType, Object... data) {
        // Only the panel result is handled, and it ends the flow begun in
        // createConnectionFromCloudServer. Both branches reload the manager and then fetch the
        // connection again by device UUID, so the id returned in the intent is the one the manager
        // holds.
        if (restOperationType == RestOperationType.ALL_PANELS) {
            hideProgressDialog();
            // A connection for this device already exists, so it is updated in place, and the
            // activity finishes only after the user confirms the dialog. The dialog cannot be
            // cancelled, so OK is the only way out.
            if (connectionManager.hasSimilarConnection(connection.deviceUUID)) {
                connectionManager.updateConnection(connection);
                connectionManager.reload();
                connection = connectionManager.getConnection(connection.deviceUUID);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.connectionUpdated, connection.name));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("connectionId", connection.id);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                // For a new device, the connection is added and its proxy setting is created
                // before the reload, and the activity finishes at once.
                connectionManager.addConnection(connection, true);
                connectionManager.createProxySetting(connection);
                connectionManager.reload();
                connection = connectionManager.getConnection(connection.deviceUUID);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("connectionId", connection.id);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void systemStatusResult(HomerInfo homerInfo)
    {
        // Keeps the connection from the status result, which later steps use. Then it swaps the
        // progress dialog for a password prompt, whose outcome arrives in passwordEntered or
        // dialogCanceled.
        connection = homerInfo.getConnection();
        hideProgressDialog();
        DialogCreator.showPasswordDialog(this, this);
    }

    //=============================================================================================
    // PasswordDialogListener
    //=============================================================================================

    @Override
    public void dialogCanceled(int dialogType) {
        // Only a cancelled password dialog is handled here. It clears any progress dialog and
        // leaves the activity open on the server list.
        if (dialogType == DialogCreator.DIALOG_PASSWORD) {
            hideProgressDialog();
        }
    }

    @Override
    public void passwordEntered(String password, boolean savePassword)
    {
        // A saved password goes into password and clears the temporary one. Otherwise it is stored
        // only as temporaryPassword. Either way the panel request follows.
        if (savePassword) {
            connection.temporaryPassword = "";
            connection.password = password;
        } else {
            connection.temporaryPassword = password;
        }

        restClient.allPanels(this);
    }

    /**
     * Holds no items of its own. The row count and contents come from the activity's email,
     * password and currentServers fields, so notifyDataSetChanged is enough to show changes.
     */
    private class ListAdapter extends ArrayAdapter<Connection> {

        @Override
        public int getCount() {
            // Three fixed rows plus one per server. For example, two servers give five rows, at
            // positions 0 to 4.
            return 3 + currentServers.length;
        }

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Inflates a new row for every call, ignoring convertView. Each row uses the same layout,
         * and the position decides which part is filled in, given the click listener and tagged.
         */
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflator =  (LayoutInflater) ServerCloudListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflator.inflate(R.layout.server_configuration_item, null);

            View clickableView = null;

            switch (position)
            {
                case INDEX_EMAIL_FIELD:
                    clickableView = view.findViewById(R.id.configurationItemRow);
                    clickableView.setOnClickListener(ServerCloudListActivity.this);
                    TextView email = (TextView)view.findViewById(R.id.itemName);
                    email.setText(R.string.email);
                    TextView emailValue = (TextView)view.findViewById(R.id.itemValue);
                    emailValue.setText(ServerCloudListActivity.this.email);
                    break;
                case INDEX_PASSWORD_FIELD:
                    clickableView = view.findViewById(R.id.configurationItemRow);
                    clickableView.setOnClickListener(ServerCloudListActivity.this);
                    TextView password = (TextView)view.findViewById(R.id.itemName);
                    password.setText(R.string.password);
                    TextView passwordValue = (TextView)view.findViewById(R.id.itemValue);
                    // The password value is never shown. A non-empty password always appears as
                    // five asterisks, whatever its length.
                    if (ServerCloudListActivity.this.password.equals("")) {
                        passwordValue.setText(R.string.noneValue);
                    } else {
                        passwordValue.setText("*****");
                    }
                    break;
                case INDEX_GET_LIST_BUTTON:
                    clickableView = view.findViewById(R.id.configurationItemButton);
                    clickableView.setOnClickListener(ServerCloudListActivity.this);
                    TextView buttonText = (TextView)view.findViewById(R.id.buttonText);
                    buttonText.setText(R.string.downloadServerList);
                    ImageView buttonIcon = (ImageView)view.findViewById(R.id.buttonIcon);
                    buttonIcon.setBackgroundResource(R.drawable.icon_edit);
                    break;
                default:
                    int serverListIndex = position - INDEX_SERVER_LIST;
                    if (serverListIndex >= 0 && serverListIndex < currentServers.length) {
                        CServer cServer = currentServers[serverListIndex];
                        clickableView = view.findViewById(R.id.configurationItemRow2);
                        clickableView.setOnClickListener(ServerCloudListActivity.this);

                        TextView serverName = (TextView)view.findViewById(R.id.itemName2);
                        serverName.setText(cServer.name);
                        TextView remoteAddress = (TextView)view.findViewById(R.id.itemValue2);
                        remoteAddress.setText(cServer.uuid);
                        ImageView serverStatus = (ImageView)view.findViewById(R.id.itemIcon2);
                        // Green marks a server reported active, red one that is not. The uuid is
                        // shown as the row's value.
                        if (cServer.isActive) {
                            serverStatus.setBackgroundColor(Color.GREEN);
                        } else {
                            serverStatus.setBackgroundColor(Color.RED);
                        }
                    }
            }

            // Only the section chosen above is tagged with its position and made visible. A
            // position with no matching branch returns the inflated row with nothing set.
            if (clickableView != null)
            {
                clickableView.setTag(position);
                clickableView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
