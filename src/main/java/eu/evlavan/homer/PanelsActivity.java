/*
 * Runs the whole session with a home server, from picking a saved connection to showing its
 * panels, and reacts to callbacks from server search, resource download, the REST client, the
 * connection manager, the status bar and Wi-Fi changes. onResume calls preConnect, which chooses
 * currentConnection in setupCurrentConnection and then runs a chain: connect, connectStep2 (cached
 * server info or a systemStatus request), a password prompt when needed, connectStep3 (resource
 * download if needed) and connectStep4 (connect, load panels), followed by checkIcons.
 * currentConnection is the state every step shares: onPause, gotoSettings and onConnectionSwiped
 * set it to null so that the next preConnect starts the chain over. Several callbacks arrive off
 * the UI thread, so dialog work is passed through runOnUiThread.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fif.fhomeradio.R;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.ConnectionStatusListener;
import eu.evlavan.homer.listener.DownloadListener;
import eu.evlavan.homer.listener.IconCheckerListener;
import eu.evlavan.homer.listener.NetworkStateListener;
import eu.evlavan.homer.listener.PasswordDialogListener;
import eu.evlavan.homer.listener.ProjectVersionObserver;
import eu.evlavan.homer.listener.RestClientListener;
import eu.evlavan.homer.listener.SensorListener;
import eu.evlavan.homer.listener.StatusBarListener;
import eu.evlavan.homer.search.HomerSearchListener;
import eu.evlavan.homer.search.HomerSearcher;
import eu.evlavan.homer.search.MDNSClient;
import eu.evlavan.homer.ui.PanelsView;
import eu.evlavan.homer.ui.StatusBar;
import eu.evlavan.homer.whproxy.WHProxyManager;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanelsActivity extends Activity implements HomerSearchListener, DownloadListener, NetworkStateListener, PasswordDialogListener, RestClientListener, ConnectionStatusListener, ProjectVersionObserver, StatusBarListener, IconCheckerListener {
    /**
     * Connection the connect chain is working on, compared by identity in several callbacks; null
     * makes preConnect pick a connection again and run the full chain.
     */
    private Connection currentConnection;

    private PanelManager panelManager;
    private PanelsView panelsView;

    /**
     * Shared by the server search, resource download and LAN reconnect flows; whichever flow
     * started last owns it, and onPause dismisses and nulls it.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown while the cloud configuration of the server is checked on a background thread.
     */
    private ProgressDialog configurationProgress;
    /**
     * Holds either the list of found servers or the no-server-found dialog; startSearchingHomer
     * does nothing while it is showing.
     */
    private AlertDialog connectionListDialog;

    private HomerInfo currentHomerInfo;
    private ConnectionManager connectionManager;
    private RestClient restClient;
    private UserSettings userSettings;
    private SensorListener sensorListener;
    private StatusBar statusBar;
    private SoundPlayer soundPlayer;
    private Resources resources;

    private Diagnostics diagnostic;

    /**
     * Seconds after a pause within which a resume skips the WAN password prompt; paused at second
     * 1000, a resume at 1004 passes 1004 <= 1005 and skips it, a resume at 1006 does not.
     */
    private final int MAX_PAUSETIME = 5;

    /**
     * A menu item with this id is treated as a connection entry, and its title is looked up as a
     * connection name.
     */
    private final int BASE_CONNECTION_MENU_ID = 2000;

    /**
     * Seconds since the epoch, written in onPause and restored from the saved state after
     * recreation.
     */
    private long pauseTimestamp;
    private boolean ignorePasswordRequest;
    /**
     * Lets onStatusChanged open a password prompt on AUTHORIZATION_FAILED; it is cleared while a
     * prompt is handled and set again by the connect steps, so one failure gives one prompt.
     */
    protected boolean canCheckAuth;

    private BroadcastReceiver networkReceiver;
    private boolean isBlackBerry;
    private boolean isStatusBarHidden;
    /**
     * Routes onSearchFinished to updateLANAddress instead of showing the list of found servers.
     */
    private boolean isLANReconnecting = false;
    /**
     * Copied into canUpdateLanAddress of the chosen connection; false after a state restore and
     * after connectStep4, and set to true again when the user picks a connection from a menu.
     */
    private boolean canReconnect = true;
    /**
     * Once the connection list has been opened, dead ends in connect and in the search cancel
     * finish the activity instead of opening the list again.
     */
    private boolean settingEntered = false;
    /**
     * Set when checkIcons had to wait for a first answer from the server; onNetworkOK reads and
     * clears it in one step so the deferred check runs once.
     */
    private final AtomicBoolean iconCheckPending = new AtomicBoolean();
    private final ConnectAgainHandler connectAgainHandler = new ConnectAgainHandler();

    /**
     * Builds the collaborators and links them: connection status comes back to this activity, REST
     * requests are reported to the status bar, project version changes come back here, and the
     * panels view gets resources, panel manager, connection manager and sound player. panelsView
     * must already be looked up, which onCreate does before calling this.
     */
    private void initializeObjects() {
        connectionManager = new ConnectionManager(this);
        connectionManager.setConnectionListener(this);

        restClient = new RestClient(this);
        restClient.setConnectionManager(connectionManager);

        resources = new Resources(this);

        panelManager = new PanelManager(this, restClient, connectionManager);

        restClient.getConnectionWorker().setNetworkStateListener(this);

        userSettings = UserSettings.getInstance(this);
        sensorListener = new SensorListener(this);
        sensorListener.setPanelManager(panelManager);

        statusBar = new StatusBar(this, connectionManager);
        statusBar.setStatusBarListener(this);
        restClient.setRequestListener(statusBar);
        restClient.setProjectVersionObserver(this);

        soundPlayer = new SoundPlayer();

        panelsView.setResources(resources);
        panelsView.setPanelManager(panelManager);
        panelsView.setConnectionManager(connectionManager);
        panelsView.setSoundPlayer(soundPlayer);

        // The connection worker gets a direct reference to the same panels view.
        restClient.getConnectionWorker().panelsView = panelsView;
        panelManager.setResources(resources);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before any other work so that later failures in onCreate are
        // captured.
        Fabric.with(this, new Crashlytics());

        // The mDNS client keeps this context until onDestroy releases it.
        MDNSClient.INSTANCE.initWithContext(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Fullscreen is chosen once, at creation, from the "systemBar" setting; isStatusBarHidden
        // records the mode so onResume can tell when the setting has changed.
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isStatusBarHidden = true;
        } else isStatusBarHidden = false;

        // The OS name decides whether the connection menu gets the two remote access rows; on
        // BlackBerry or QNX it never does.
        String deviceOS = System.getProperty("os.name").toLowerCase();
        isBlackBerry = deviceOS.contains("blackberry") || deviceOS.contains("qnx");

        setContentView(R.layout.panels);
        panelsView = (PanelsView) findViewById(R.id.panelsView);

        initializeObjects();
        registerNetworkReceiver(this);

        // After recreation the pause time and the last connection id come back from the bundle;
        // the saved id is used only when the intent carries none, and canReconnect is cleared so
        // the restored connection does not update its LAN address.
        if (savedInstanceState != null) {
            pauseTimestamp = savedInstanceState.getLong("pauseTimestamp");
            long connId = savedInstanceState.getLong("connectionId", -1);
            if (getIntent().getLongExtra("connectionId", -1) == -1) {
                getIntent().putExtra("connectionId", connId);
            }
            canReconnect = false;
        }

        // Each new instance starts without having visited the connection list.
        settingEntered = false;
        diagnostic = new Diagnostics(this);
    }

    @Override
    public void onResume() {
        Log.w("homer", "onResume");
        // When the fullscreen setting differs from the one applied in onCreate, the activity is
        // restarted with the same intent so onCreate can apply it; the rest of this onResume still
        // runs on the finishing instance.
        if (userSettings.getBoolean("systemBar") != isStatusBarHidden) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        // The keyguard is disabled on every resume, so the panels show without unlocking the
        // device.
        KeyguardManager.KeyguardLock mylock = ((KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("0");
        mylock.disableKeyguard();

        super.onResume();

        // With "denySleep" the screen stays on and the panel manager's slow refresh is turned off;
        // otherwise both go back to normal.
        if (userSettings.getBoolean("denySleep")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            panelManager.setSlowRefreshDisabled(true);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            panelManager.setSlowRefreshDisabled(false);
        }

        panelManager.setRefreshTime(userSettings.getLong("refreshTime"));
        restClient.setCurrentUser(userSettings.getString("userId"));
        restClient.resume();

        // Compares seconds now with the pause time to decide whether isPasswordRequired may skip
        // the WAN prompt; the flag is reset first so an old value never carries over.
        long t = System.currentTimeMillis() / 1000;
        ignorePasswordRequest = false;
        if (t <= (pauseTimestamp + MAX_PAUSETIME)) {
            ignorePasswordRequest = true;
        }

        sensorListener.resume();
        // Connections are reloaded before statusBar.refresh and preConnect, so both see the
        // current saved list.
        connectionManager.reload();
        statusBar.refresh();
        panelsView.resume();
        preConnect();
    }

    @Override
    public void onPause() {
        Log.w("homer", "onPause");
        super.onPause();
        // Stored in whole seconds, the same unit onResume compares it in.
        pauseTimestamp = System.currentTimeMillis() / 1000;
        panelsView.pause();

        // Stops refreshing and network work, then dismisses every dialog and nulls its field so
        // later callbacks do not touch a dismissed dialog.
        stopAllOperations();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (configurationProgress != null) {
            configurationProgress.dismiss();
            configurationProgress = null;
        }

        if (connectionListDialog != null) {
            connectionListDialog.dismiss();
            connectionListDialog = null;
        }

        // Clearing the connection makes the next onResume run the whole connect chain; a running
        // search is cancelled and a LAN reconnect abandoned.
        currentConnection = null;
        HomerSearcher.INSTANCE.cancelSearch();
        isLANReconnecting = false;
        diagnostic.dismissDialogs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the time of saving, which onCreate restores into pauseTimestamp; when
        // currentConnection is null no id is stored and onCreate reads -1.
        long t = System.currentTimeMillis() / 1000;
        outState.putLong("pauseTimestamp", t);
        if (currentConnection != null)
            outState.putLong("connectionId", currentConnection.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MDNSClient.INSTANCE.release();
        if (progressDialog != null)
            progressDialog.dismiss();

        if (configurationProgress != null)
            configurationProgress.dismiss();

        // Resources are freed and the Wi-Fi receiver registered in onCreate is unregistered.
        resources.freeResources();
        unregisterNetworkReceiver();
    }

    /**
     * Used both on pause and when switching to another connection: panel refresh and the
     * connection manager pause, pending REST operations are cancelled, resources are released and
     * sensors stop.
     */
    private void stopAllOperations() {
        panelManager.pause();
        connectionManager.pause();
        restClient.cancelAllOperations();
        resources.release();
        sensorListener.pause();
    }

    /**
     * Entry point after resume and after a connection switch. With the "wifiOnly" setting and no
     * Wi-Fi it sends the user to the connection list. With no current connection it clears the
     * panels, picks one and runs connect; with one already set it only asks for the password again
     * or refills the panels.
     */
    private void preConnect() {
        if (isAllowedGSMConnection()) {
            connectionManager.setConnectionStatus(ConnectionStatus.CONNECTING);
            if (currentConnection == null) {
                panelManager.clearPanels();
                panelsView.clear();
                panelManager.resume();
                setupCurrentConnection();
                connect();
            } else {
                panelManager.resume();
                if (isPasswordRequired(currentConnection))
                    showPasswordDialog(currentConnection);
                else
                    panelsView.fillPanels(null);
            }
            // The toast only warns; the connect attempt above is still made without a network.
            if (!connectionManager.isNetworkConnected())
                Toast.makeText(this, R.string.toastNoNetwork, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.toastWifiRequired, Toast.LENGTH_LONG).show();
            gotoSettings();
        }
    }

    /**
     * Picks the connection in this order: the id in the intent, else the last connection used in
     * the current Wi-Fi network, else the default connection.
     */
    private void setupCurrentConnection() {
        long connId = -1;
        try {
            connId = getIntent().getLongExtra("connectionId", -1);
        } catch (Exception ignored) {
        }
        // The id is consumed, so a later preConnect without a new id falls back to the network and
        // default choice.
        getIntent().putExtra("connectionId", -1);

        if ((connId == -1) || (connectionManager.getConnection(connId) == null)) {
            currentConnection = connectionManager.getDefaultConnection();
            // One retry of 100 ms at most, so the UI thread waits about 100 ms before choosing by
            // network.
            String SSID = getNetworkSSID(1, 100);
            if (SSID != null && SSID.length() > 0) {
                // Quotes are removed only when both the first and last characters are double
                // quotes and the name has at least two characters.
                if ((SSID.length() > 1) && (SSID.charAt(0) == '\"') && (SSID.charAt(SSID.length() - 1) == '\"'))
                    SSID = SSID.substring(1, SSID.length() - 1);

                Connection connection = connectionManager.getLastConnectionInNetwork(SSID);
                if (connection != null)
                    currentConnection = connection;
            }
        } else {
            currentConnection = connectionManager.getConnection(connId);
        }

        // The address type starts from the one last used; when that is unknown, LAN is chosen if a
        // LAN address is stored and WAN otherwise.
        if (currentConnection != null) {
            currentConnection.canUpdateLanAddress = canReconnect;
            connectionManager.setAddressType(currentConnection.lastAddressType);
            if (connectionManager.getAddressType() == AddressType.UNKNOW) {
                if (currentConnection.lanAddress.length() > 0)
                    connectionManager.setAddressType(AddressType.LAN);
                else
                    connectionManager.setAddressType(AddressType.WAN);
            }
            restClient.setProjectVersion(currentConnection.projectVersion);
            statusBar.swipeToConnection(currentConnection);
        } else {
            restClient.clearProjectVersion();
            panelManager.clearPanels();
            panelsView.clear();
        }
    }

    /**
     * Three cases: no connection while on Wi-Fi starts a LAN search; a connection continues with
     * connectStep2; no connection and no Wi-Fi opens the connection list the first time and
     * finishes the activity after that.
     */
    private void connect() {
        if ((currentConnection == null) && connectionManager.isWifiConnected()) {
            startSearchingHomer();
        } else if (currentConnection != null) {
            canCheckAuth = true;
            connectStep2();
        } else {
            if (!settingEntered) {
                gotoSettings();
            } else
                finish();
        }
    }

    /**
     * With a stored server version and a project version above zero, server info is built from the
     * connection and connectStep4 runs directly, skipping the download check of connectStep3;
     * checkIcons then catches missing icons. Otherwise systemStatus asks the server, and the
     * answer arrives in systemStatusResult or restOperationFailed.
     */
    private void connectStep2() {
        TextView conName = (TextView) findViewById(R.id.connectionName);
        if (conName != null)
            conName.setText(currentConnection.name);
        Log.i("HomerREQ", "connectStep2()");
        if ((currentConnection.homerVersion.length() != 0) && (currentConnection.projectVersion > 0)) {
            HomerInfo homerInfo = new HomerInfo(currentConnection.name, currentConnection.homerVersion, currentConnection.projectVersion, currentConnection, currentConnection.deviceUUID);
            currentHomerInfo = homerInfo;
            statusBar.setServerName(homerInfo.getName());
            if (isPasswordRequired(currentConnection))
                showPasswordDialog(currentConnection);
            else {
                connectStep4();
                checkIcons();
            }
        } else {
            Log.i("mhomer", "No version info: hv:" + currentConnection.homerVersion + ", pv: " + currentConnection.projectVersion);
            restClient.systemStatus(this, currentConnection);
        }
    }

    public void restOperationResult(int operationType, Object... results) {
        // to satisfy interface
    }

    /**
     * Only a failed system status request for the connection still current schedules a new
     * connectStep2 after 5000 ms; failures of other requests or of a replaced connection are
     * ignored here.
     */
    public void restOperationFailed(RestOperation operation) {
        if ((operation.getConnection() == currentConnection) && (operation.getType() == RestOperationType.SYSTEM_STATUS))
            connectAgainHandler.sleep(5000, currentConnection);
    }

    /**
     * Runs once the server info is known and the password step has passed; resources are
     * downloaded when resources.shouldDownload asks for it, and otherwise the server version is
     * recorded on the connection before connecting.
     */
    private void connectStep3() {
        ignorePasswordRequest = false;
        connectionManager.setConnectionStatus(ConnectionStatus.CONNECTING);
        if (resources.shouldDownload(currentConnection, currentHomerInfo.getVersion())) {
            downloadResources();
        } else {
            currentConnection.homerVersion = currentHomerInfo.getVersion();
            connectStep4();
            checkIcons();
        }
    }

    /**
     * Final step: resources get the server version, project version and device UUID, the
     * connection manager connects, and on the UI thread the REST client, panel loading and sensors
     * start. canReconnect is cleared so later selections of this connection do not update its LAN
     * address.
     */
    private void connectStep4() {
        canReconnect = false;
        resources.setWorkingVersion(currentHomerInfo.getVersion());
        resources.setProjectVersion(currentHomerInfo.getProjectVersion());
        resources.setDeviceUUID(currentHomerInfo.getUUID());
        connectionManager.connect(currentConnection);
        soundPlayer.initSounds(resources);
        runOnUiThread(new Runnable() {
            public void run() {
                restClient.resume();
                panelManager.loadPanels();
                sensorListener.resume();
            }
        });
    }

    /**
     * True when the connection has no saved password, or when "askForPassword" is on, the address
     * type is WAN and the resume was not within MAX_PAUSETIME of the pause.
     */
    private boolean isPasswordRequired(Connection connection) {
        return !connection.hasPasswordSet() ||
                (userSettings.getBoolean("askForPassword") &&
                        connectionManager.getAddressType() == AddressType.WAN
                        && !ignorePasswordRequest);
    }

    /**
     * The toast appears before the dialog; the dialog answers through passwordEntered and
     * dialogCanceled of this activity.
     */
    private void showPasswordDialog(Connection connection) {
        Toast.makeText(this, R.string.badPassword, Toast.LENGTH_SHORT).show();
        DialogCreator.showPasswordDialog(this, this);
    }

    /**
     * A mobile data connection is accepted only when the "wifiOnly" setting is off.
     */
    private boolean isAllowedGSMConnection() {
        return connectionManager.isWifiConnected() || !userSettings.getBoolean("wifiOnly");
    }

    private void startSearchingHomer() {
        startSearchingHomer(getString(R.string.searchingHomer));
    }

    /**
     * Skipped while the connection list or no-server dialog is showing. The dialog runs from 0 to
     * 100 and is handed to the searcher, which updates it and reports to onSearchFinished.
     * Cancelling stops the search and, when no connections are saved, opens the connection list or
     * finishes the activity.
     */
    private void startSearchingHomer(String progressMessage) {
        if (connectionListDialog == null || !connectionListDialog.isShowing()) {
            progressDialog = new HomerProgressDialog(this, View.VISIBLE, View.GONE);
            progressDialog.setMessage(progressMessage);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    HomerSearcher.INSTANCE.cancelSearch();
                    isLANReconnecting = false;
                    if (connectionManager.getConnections().size() == 0) {
                        if (settingEntered) {
                            finish();
                        } else {
                            gotoSettings();
                        }
                    }
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            HomerSearcher.INSTANCE.searchForHomer(this, this, progressDialog);
        }
    }

    private void showPanelList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.selectPanel);
        // The chosen index is passed unchanged to the panels view, so it relies on the order of
        // getPanelsNames.
        builder.setItems(panelManager.getPanelsNames(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                panelsView.showPanel(item);
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be cancelled; the download runs on a new thread and reports through
     * onDownloadProgress, onDownloadComplete and onDownloadFailed.
     */
    private void downloadResources() {
        progressDialog = new HomerProgressDialog(this, View.VISIBLE, View.GONE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.downloadingResources));
        progressDialog.setCancelable(false);
        progressDialog.show();

        resources.setDownloadListener(this);
        new Thread(new Runnable() {
            public void run() {
                resources.downloadAll(currentConnection, currentHomerInfo.getVersion());
            }
        }).start();
    }

    /**
     * Compares the server's icon lists for the screen's sizes with the cached icons, off the UI
     * thread, and reports the missing ones to onIconCheck.
     */
    private void checkIcons() {
        // Captured so the background thread keeps checking this connection even if
        // currentConnection changes meanwhile.
        final Connection connection = currentConnection;
        // The lists come from the address that last answered: before any answer, the check waits
        // for onNetworkOK.
        if (connection.lastKnownIP.length() == 0) {
            iconCheckPending.set(true);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> missingIcons = new ArrayList<String>();
                // Each missing icon is recorded as size and name, e.g. icon "a.png" missing at
                // size 48 gives "48/a.png"; a size for which the server gives no list adds
                // nothing.
                for (int size : resources.getRoundedSizes()) {
                    ArrayList<String> icons = resources.getHomerIconList(connection, size);
                    ArrayList<String> cachedIcons = resources.getIconsList(size);
                    if (icons != null)
                        for (String icon : icons)
                            if (!cachedIcons.contains(icon))
                                missingIcons.add(size + "/" + icon);
                }
                // Called from the background thread; onIconCheck switches to the UI thread itself.
                onIconCheck(missingIcons.size(), missingIcons);
            }
        }).start();
    }

    /**
     * The maximum is set again on every call, so the reported total may change while downloading.
     */
    public void onDownloadProgress(int current, int max) {
        if (progressDialog != null) {
            progressDialog.setMax(max);
            progressDialog.setProgress(current);
        }
    }

    /**
     * The server version is stored and persisted so the next connectStep2 finds it and skips the
     * system status request.
     */
    public void onDownloadComplete() {
        // Paused meanwhile: onResume connects again.
        if (currentConnection == null)
            return;
        currentConnection.homerVersion = currentHomerInfo.getVersion();
        connectionManager.update(currentConnection);
        if (progressDialog != null)
            progressDialog.dismiss();
        connectStep4();
    }

    /**
     * The failure may be reported from the download thread, so the dialogs are handled on the UI
     * thread.
     */
    public void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showDownloadErrorDialog();
            }
        });
    }

    /**
     * During a LAN reconnect the results only refresh the current connection's address; otherwise,
     * on the UI thread, saved connections with a matching device UUID get the new LAN address
     * before the user is shown the results.
     */
    public void onSearchFinished(final ArrayList<Connection> connections) {
        if (isLANReconnecting)
            updateLANAddress(connections);
        else
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    for (Connection connection : connections) {
                        Connection conn = connectionManager.getConnection(connection.deviceUUID);
                        if (conn != null) {
                            conn.lanAddress = connection.lanAddress;
                            connectionManager.update(conn);
                        }
                    }
                    if (connections.size() == 0) {
                        showNoHomerFoundDialog();
                    } else {
                        showFoundConnectionsList(connections);
                    }
                }
            });
    }

    /**
     * Items are connection names in list order, so the clicked index selects the same connection;
     * choosing one cancels pending requests and asks for its password, while cancelling the list
     * opens the connection list.
     */
    private void showFoundConnectionsList(final ArrayList<Connection> connections) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        String lbl = getString(R.string.selectWiHome);
        b.setTitle(lbl);
        int total = connections.size();
        String[] items = new String[total];
        for (int i = 0; i < total; i++)
            items[i] = connections.get(i).name;
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                restClient.cancelAllOperations();
                checkPasswordAndConnect(connections.get(which), true);
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                gotoSettings();
            }
        });
        // A previous list still showing is replaced, so connectionListDialog refers only to the
        // newest one.
        if (connectionListDialog != null && connectionListDialog.isShowing()) {
            connectionListDialog.dismiss();
            connectionListDialog = null;
        }
        connectionListDialog = b.show();
    }

    /**
     * Tests a password by connecting and requesting all panels. canCheckAuth is cleared during the
     * test so an AUTHORIZATION_FAILED status does not open a second prompt through
     * onStatusChanged. On success the connection becomes current and is either merged into a saved
     * connection with the same device UUID or added as new; on failure the prompt opens again,
     * repeating until the user cancels, which opens the connection list.
     */
    private void checkPasswordAndConnect(final Connection connection, final boolean showUpdateMessage) {
        DialogCreator.showPasswordDialog(this, new PasswordDialogListener() {
            public void passwordEntered(String password, boolean savePassword) {
                // A saved password replaces the stored one and clears the temporary one; otherwise
                // only the temporary password is set.
                if (savePassword) {
                    connection.temporaryPassword = "";
                    connection.password = password;
                } else {
                    connection.temporaryPassword = password;
                }

                connectionManager.connect(connection);
                canCheckAuth = false;
                restClient.resume();
                restClient.allPanels(new RestClientListener() {
                    public void systemStatusResult(HomerInfo info) {
                        // to satisfy interface
                    }

                    public void restOperationResult(int operationType, Object... results) {
                        currentConnection = connection;
                        canCheckAuth = true;
                        // When a similar connection exists, connectStep2 runs only after the user
                        // confirms the update message; with showUpdateMessage false the connection
                        // is updated and the status handling continues from there.
                        if (connectionManager.hasSimilarConnection(connection.deviceUUID)) {
                            connectionManager.updateConnection(connection);
                            if (showUpdateMessage) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PanelsActivity.this);
                                builder.setMessage(getString(R.string.connectionUpdated, connection.name));
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        statusBar.refresh();
                                        connectStep2();
                                        canCheckAuth = true;
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        } else {
                            connectionManager.addConnection(connection, true);
                            statusBar.refresh();
                            connectStep2();
                        }
                    }

                    public void restOperationFailed(RestOperation operation) {
                        Toast.makeText(PanelsActivity.this, R.string.badPassword, Toast.LENGTH_SHORT).show();
                        restClient.cancelAllOperations();
                        checkPasswordAndConnect(connection, showUpdateMessage);
                    }
                });
            }

            public void dialogCanceled(int dialogType) {
                gotoSettings();
            }
        });
    }

    /**
     * The OK button leaves for the connection list and finishes this activity; Try again dismisses
     * the dialog and clears the field first, because startSearchingHomer does nothing while that
     * dialog shows.
     */
    public void showNoHomerFoundDialog() {
        connectionManager.setConnectionStatus(ConnectionStatus.FAILED);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.homerSearchTimeout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PanelsActivity.this, ConnectionListActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                connectionListDialog.dismiss();
                connectionListDialog = null;
                startSearchingHomer();
            }
        });
        builder.setCancelable(false);
        if (connectionListDialog != null && connectionListDialog.isShowing())
            connectionListDialog.dismiss();
        connectionListDialog = builder.show();
    }

    /**
     * Try again restarts the whole download; Cancel opens the connection list.
     */
    public void showDownloadErrorDialog() {
        connectionManager.setConnectionStatus(ConnectionStatus.FAILED);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.downloadError);
        builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                downloadResources();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoSettings();
            }
        });
        builder.show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.inpanels, menu);
        return true;
    }

    /**
     * The favorites item reflects the current panel: remove when it is a favorite, add when it is
     * not, disabled when there is no panel; the favorites switch shows the mode the user would
     * change to.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Panel panel = panelManager.getCurrentPanel();
        if (panel != null && panel.isFav) {
            menu.findItem(R.id.menuAddToFav).setTitle(R.string.menuRemoveFromFav);
            menu.findItem(R.id.menuAddToFav).setIcon(R.drawable.ic_menu_delete);
            menu.findItem(R.id.menuAddToFav).setEnabled(true);
        } else if (panel == null) {
            menu.findItem(R.id.menuAddToFav).setEnabled(false);
        } else {
            menu.findItem(R.id.menuAddToFav).setTitle(R.string.menuAddToFav);
            menu.findItem(R.id.menuAddToFav).setIcon(R.drawable.ic_menu_add);
            menu.findItem(R.id.menuAddToFav).setEnabled(true);
        }

        if (currentConnection != null && currentConnection.workWithFavorites) {
            menu.findItem(R.id.menuFavSwitch).setTitle(R.string.menuShowAll);
        } else {
            menu.findItem(R.id.menuFavSwitch).setTitle(R.string.menuShowFav);
        }
        if (panelsView.hasLabelsVisible())
            menu.findItem(R.id.menuShowHideLabels).setTitle(R.string.menuHideLabels);
        else
            menu.findItem(R.id.menuShowHideLabels).setTitle(R.string.menuShowLabels);
        // Opening the menu switches the panel manager to fast refresh.
        panelManager.setFastRefreshMode(true);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case BASE_CONNECTION_MENU_ID:
                Connection conn = connectionManager.getConnectionByName(item.getTitle().toString());
                if (conn != null) {
                    canReconnect = true;
                    onConnectionSwiped(conn);
                }
                break;
            case R.id.menuConnectionList:
                gotoSettings();
                break;
            case R.id.menuPanelList:
                showPanelList();
                break;
            case R.id.menuFavSwitch:
                switchFavorites();
                break;
            case R.id.menuAddToFav:
                Connection connection = connectionManager.getCurrentConnection();
                Panel currentPanel = panelManager.getCurrentPanel();
                if (currentPanel != null && connection != null) {
                    Panel nextPanel = null;
                    // A panel becomes a favorite only when connection.addFav accepts its id, and
                    // stops being one only when removeFav does.
                    if (!currentPanel.isFav && connection.addFav(currentPanel.pID)) {
                        panelManager.setFavorite(currentPanel);
                        connectionManager.update(connection);
                        Toast.makeText(this, R.string.panelAddedToFav, Toast.LENGTH_SHORT).show();
                    } else if (currentPanel.isFav && connection.removeFav(currentPanel.pID)) {
                        // In favorites mode the neighbouring panel is looked up before the
                        // favorite is cancelled; without a neighbour no favorite is left, so the
                        // current panel is cleared and favorites mode is switched off.
                        if (currentConnection != null && currentConnection.workWithFavorites) {
                            nextPanel = panelManager.findAdjacent(currentPanel);
                        }
                        panelManager.cancelFavorite(currentPanel);
                        connectionManager.update(connection);
                        if (currentConnection != null && currentConnection.workWithFavorites && nextPanel == null) {
                            Toast.makeText(this, R.string.toastNoMoreFavPanels, Toast.LENGTH_LONG).show();
                            panelManager.setCurrentPanel(null);
                            switchFavorites();
                        } else
                            Toast.makeText(this, R.string.panelRemovedFromFav, Toast.LENGTH_SHORT).show();
                    }
                    // In favorites mode the panels are refilled, starting at the neighbour found
                    // above, or with null after an add.
                    if (currentConnection != null && currentConnection.workWithFavorites) {
                        panelsView.fillPanels(nextPanel);
                    }
                }
                break;
            case R.id.menuShowHideLabels:
                switchLabels();
                break;
            case R.id.menuShowConnections:
                showConnectionList();
                break;
        }
        return true;
    }

    /**
     * Entering favorites mode needs at least one favorite panel; leaving it is always allowed. The
     * mode is applied to the panel manager and saved on the connection manager's current
     * connection.
     */
    private void switchFavorites() {
        boolean favMode = false;
        if (currentConnection != null && (currentConnection == null || currentConnection.workWithFavorites || panelManager.hasFavorites())) {
            if (!currentConnection.workWithFavorites) {
                favMode = true;
            }
            panelManager.setWorkingWithFavorites(favMode);
            panelsView.fillPanels(null);
            Connection conn = connectionManager.getCurrentConnection();
            conn.workWithFavorites = favMode;
            connectionManager.update(conn);
        } else {
            Toast.makeText(this, R.string.noFavPanels, Toast.LENGTH_SHORT).show();
        }
    }

    private void switchLabels() {
        panelsView.switchLabelsVisibility();
    }

    /**
     * The current id is put into the intent so setupCurrentConnection picks the same connection
     * when the user returns; this activity stays open, and settingEntered makes later dead ends
     * finish it.
     */
    private void gotoSettings() {
        if (currentConnection != null)
            getIntent().putExtra("connectionId", currentConnection.id);
        Intent intent = new Intent(this, ConnectionListActivity.class);
        startActivity(intent);
        currentConnection = null;
        settingEntered = true;
    }

    /**
     * With proxy support and not on BlackBerry, the list gets two extra rows on top, so a row
     * index maps to connection index minus 2: row 3 selects the second connection. The title is
     * then the current connection's name.
     */
    private void showConnectionList() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isBlackBerry || (currentConnection == null || !currentConnection.proxySupport))
            builder.setTitle(R.string.menuConnections);
        else
            builder.setTitle(currentConnection.name);

        final ArrayList<Connection> connections = connectionManager.getConnections();
        if (connections.size() == 0) {
            Toast.makeText(this, R.string.toastNoConnections, Toast.LENGTH_SHORT).show();
        } else {
            builder.setAdapter(new ConnectionAdapter(this, R.layout.menu_connection_item, connections), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (isBlackBerry || currentConnection == null || !currentConnection.proxySupport) {
                        Connection conn = connections.get(item);
                        canReconnect = true;
                        onConnectionSwiped(conn);
                    } else {
                        // item 0 toggles remote access, item 1 is a header
                        if (item == 0) {
                            cloudAccessSelected();
                        } else if (item >= 2) {
                            Connection conne = connections.get(item - 2);
                            canReconnect = true;
                            onConnectionSwiped(conne);
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Three cases: remote access on turns it off; no proxy setting or no network opens the server
     * configuration with "autoCloud" when the connection was last reached on LAN without errors,
     * otherwise shows an error; with a proxy setting and a network the server configuration is
     * checked. It can be called from a background thread, hence the UI thread hop for the toast.
     */
    private void cloudAccessSelected() {
        if (isEnabledRemoteMode()) {
            currentConnection.remoteAccessMode = ServerRemoteAccessMode.DISABLED;
        } else if (currentConnection.proxySetting == null || !connectionManager.isNetworkConnected()) {
            if (currentConnection.lastAddressType == AddressType.LAN && currentConnection.errorCount == 0) {
                Intent intent = new Intent(this, ServerConfigurationActivity.class);
                intent.putExtra("connectionId", currentConnection.id);
                intent.putExtra("autoCloud", true);
                startActivity(intent);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (configurationProgress != null) {
                            configurationProgress.dismiss();
                            configurationProgress = null;
                        }
                        Toast.makeText(PanelsActivity.this, R.string.configurationNoLanConnectionError, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            checkServerConfiguration();
        }
    }

    /**
     * The progress dialog is created on the UI thread and the check runs on a new thread. On
     * success the device's configuration is fetched, stored and remote access is set to CLOUD. On
     * failure the proxy setting is deleted and cloudAccessSelected runs again, now taking its
     * branch for a missing proxy setting.
     */
    private void checkServerConfiguration() {
        final WHProxyManager manager = new WHProxyManager(this);
        runOnUiThread(new Runnable() {
            public void run() {
                configurationProgress = new ProgressDialog(PanelsActivity.this);
                configurationProgress.setMessage(getString(R.string.checkingServerConfig));
                configurationProgress.setCancelable(false);
                configurationProgress.show();
            }
        });

        (new Thread(new Runnable() {
            public void run() {
                if (manager.checkCurrentDevice(currentConnection.deviceUUID, currentConnection.proxySetting.proxyLogin, currentConnection.proxySetting.proxyPassword)) {
                    manager.updateConfigForDevice(currentConnection);
                    connectionManager.updateProxySetting(currentConnection);
                    if (configurationProgress != null) {
                        configurationProgress.dismiss();
                        configurationProgress = null;
                    }
                    currentConnection.remoteAccessMode = ServerRemoteAccessMode.CLOUD;
                } else {
                    currentConnection.proxySetting = null;
                    connectionManager.deleteProxySetting(currentConnection);
                    cloudAccessSelected();
                }
            }
        })).start();
    }

    /**
     * The base adapter gets no items; getCount and getView work on the held list, adding the two
     * remote access rows when proxy mode applies.
     */
    private class ConnectionAdapter extends ArrayAdapter<Connection> {
        private ArrayList<Connection> items;

        public ConnectionAdapter(Context context, int textViewResourceId, ArrayList<Connection> items) {
            super(context, textViewResourceId);
            this.items = items;
        }

        /**
         * Must use the same condition as getView and the click handler in showConnectionList, or
         * positions would not match the rows.
         */
        public int getCount() {
            if (isBlackBerry || (currentConnection == null || !currentConnection.proxySupport))
                return items.size();
            else
                return items.size() + 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("homer", "POSITION: " + position + " vs " + items.size());
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = vi.inflate(R.layout.menu_connection_item, null);
            if (!isBlackBerry && currentConnection != null && currentConnection.proxySupport) {
                // Row 0 is the remote access toggle, labelled and coloured by the current remote
                // mode; row 1 is a header that cannot be clicked.
                if (position == 0) {
                    view.setBackgroundColor(Color.LTGRAY);
                    View row = view.findViewById(R.id.menuConnectionRow);
                    row.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
                    TextView text = (TextView) view.findViewById(R.id.menuConnectionName);
                    ImageView image = (ImageView) view.findViewById(R.id.buttonIcon);
                    if (isEnabledRemoteMode()) {
                        text.setText(R.string.disableRemoteAccess);
                        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_connections_green));
                    } else {
                        text.setText(R.string.enableRemoteAccess);
                        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_connections));
                    }
                } else if (position == 1) {
                    View row = view.findViewById(R.id.menuConnectionRow);
                    TextView text = (TextView) view.findViewById(R.id.menuConnectionName);
                    text.setTextColor(Color.WHITE);
                    text.setText(R.string.changeConnection);
                    row.setBackgroundColor(Color.BLACK);
                    view.setEnabled(false);
                    view.setClickable(false);
                } else {
                    Connection conn = items.get(position - 2);

                    if (conn != null) {
                        TextView tt = (TextView) view.findViewById(R.id.menuConnectionName);
                        tt.setText(conn.name);
                    }
                }
            } else {
                Connection conn = items.get(position);

                if (conn != null) {
                    TextView tt = (TextView) view.findViewById(R.id.menuConnectionName);
                    tt.setText(conn.name);
                }
            }

            return view;
        }
    }


    /**
     * Every status goes to the status bar; AUTHORIZATION_FAILED also opens the password test once,
     * without the update message, while canCheckAuth is set.
     */
    public void onStatusChanged(int status, int lastStatus) {
        statusBar.setConnectionStatus(status);
        switch (status) {
            case ConnectionStatus.AUTHORIZATION_FAILED:
                if (canCheckAuth) {
                    canCheckAuth = false;
                    restClient.cancelAllOperations();
                    checkPasswordAndConnect(currentConnection, false);
                }
                break;
        }
    }

    public void onAddressTypeChanged(int addressType, int lastAddress) {
        statusBar.setAddressType(addressType);
    }

    /**
     * Cancelling the password prompt marks the connection failed and opens the connection list;
     * other dialog types are ignored.
     */
    public void dialogCanceled(int dialogType) {
        if (dialogType == DialogCreator.DIALOG_PASSWORD) {
            connectionManager.setConnectionStatus(ConnectionStatus.FAILED);
            gotoSettings();
        }
    }

    /**
     * A saved password is persisted and replaces the temporary one; an unsaved one is kept only as
     * temporary. An empty password sets AUTHORIZATION_FAILED, which onStatusChanged turns into a
     * new prompt when canCheckAuth is set.
     */
    public void passwordEntered(String thePassword, boolean save) {
        if (save) {
            currentConnection.temporaryPassword = "";
            currentConnection.password = thePassword;
            connectionManager.update(currentConnection);
        } else {
            currentConnection.temporaryPassword = thePassword;
        }

        if (thePassword.length() > 0) {
            canCheckAuth = true;
            connectStep3();
        } else {
            connectionManager.setConnectionStatus(ConnectionStatus.AUTHORIZATION_FAILED);
        }
    }

    /**
     * Any change of state switches the panel manager to fast refresh.
     */
    public void onStateChanged(int newState, int lastState) {
        panelManager.setFastRefreshMode(true);
    }

    public boolean isPortraitOrientation() {
        return (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT);
    }

    public int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Stores the device UUID, project version and proxy support from the server in the connection
     * and persists them, then either asks for the password or continues with connectStep3.
     */
    public void systemStatusResult(HomerInfo homerInfo) {
        currentHomerInfo = homerInfo;
        currentConnection.deviceUUID = currentHomerInfo.getUUID();
        currentConnection.projectVersion = homerInfo.getProjectVersion();
        currentConnection.proxySupport = homerInfo.getConnection().proxySupport;
        connectionManager.update(currentConnection);
        statusBar.setServerName(homerInfo.getName());
        if (isPasswordRequired(currentConnection))
            showPasswordDialog(currentConnection);
        else
            connectStep3();
    }

    /**
     * The panel manager is told to ignore failed panel loads, pending operations are cancelled and
     * the system status is requested again, so systemStatusResult reruns the password check and
     * connectStep3, which downloads resources if needed.
     */
    public void projectVersionChanged() {
        panelManager.ignorePanelsLoadFailed();
        restClient.cancelAllOperations();
        Log.i("mhomer", "pv changed");
        restClient.systemStatus(this, currentConnection);
    }

    /**
     * Picking the connection already in use does nothing; otherwise all work stops, the id goes
     * into the intent and preConnect runs the full chain for it.
     */
    public void onConnectionSwiped(Connection selectedConnection) {
        if (currentConnection != selectedConnection) {
            stopAllOperations();
            currentConnection = null;
            connectionManager.clearCurrentConnection();
            getIntent().putExtra("connectionId", selectedConnection.id);
            preConnect();
        }
    }

    /**
     * Tapping the status bar diagnoses a connection that was not last reached on LAN and is not
     * connected; in every other case it toggles the panel labels.
     */
    public void onStatusBarClick() {
        if ((currentConnection != null && currentConnection.lastAddressType != AddressType.LAN)
                && (connectionManager.getStatus() != ConnectionStatus.CONNECTED)) {
            diagnostic.diagnose(currentConnection);
        } else panelsView.switchLabelsVisibility();
    }

    /**
     * Only on Wi-Fi and with a known device UUID: panel refresh pauses and a LAN search runs on
     * the UI thread, its result going to updateLANAddress.
     */
    public void onLANAddressLost() {
        if (connectionManager.isWifiConnected() && currentConnection != null && currentConnection.deviceUUID.length() > 0) {
            isLANReconnecting = true;
            panelManager.pause();
            runOnUiThread(new Runnable() {
                public void run() {
                    startReconnectingHomer();
                }
            });
        }
    }

    /**
     * Without Wi-Fi nothing starts and the search dialog does not appear.
     */
    private void startReconnectingHomer() {
        if (connectionManager.isWifiConnected()) {
            startSearchingHomer(getString(R.string.reconnectingHomer));
        }
    }

    /**
     * A found server is matched to the current connection by a non-empty device UUID; on a match
     * the new LAN address is taken and panel refresh resumes, otherwise the reconnect failure
     * dialog is shown.
     */
    private void updateLANAddress(ArrayList<Connection> connections) {
        isLANReconnecting = false;
        if (currentConnection != null) {
            boolean connectionFound = false;
            for (Connection conn : connections) {
                if (conn.deviceUUID.length() > 0 && conn.deviceUUID.equals(currentConnection.deviceUUID)) {
                    currentConnection.lanAddress = conn.lanAddress;
                    connectionFound = true;
                    break;
                }
            }

            if (!connectionFound) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showReconnectingFailedDialog();
                    }
                });
            } else {
                panelManager.resume();
            }
        }
    }

    /**
     * OK waits up to 100 tries of 100 ms, about ten seconds on the UI thread, for the Wi-Fi name,
     * then switches to the connection for that network; without one it opens the connection list
     * and finishes. Try again searches the LAN once more.
     */
    public void showReconnectingFailedDialog() {
        connectionManager.setConnectionStatus(ConnectionStatus.FAILED);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.reconnectingFailed);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String SSID = getNetworkSSID(100, 100);
                if (SSID == null || !changeConnectionBySSID(SSID)) {
                    Intent intent = new Intent(PanelsActivity.this, ConnectionListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isLANReconnecting = true;
                startReconnectingHomer();
            }
        });
        builder.show();
    }

    /**
     * Any missing icon clears the panels and starts a full download on the UI thread; the status
     * is set to CONNECTING from the calling thread.
     */
    public void onIconCheck(int unavailableIcons, ArrayList<String> missingIcons) {
        if (unavailableIcons > 0) {
            connectionManager.setConnectionStatus(ConnectionStatus.CONNECTING);
            runOnUiThread(new Runnable() {
                public void run() {
                    panelManager.clearPanels();
                    downloadResources();
                }
            });
        }
    }

    /**
     * Runs the icon check that checkIcons deferred, at most once per deferral because the flag is
     * read and cleared together.
     */
    public void onNetworkOK() {
        if (progressDialog != null) progressDialog.dismiss();
        if (iconCheckPending.getAndSet(false))
            checkIcons();
    }

    /**
     * Only a supplicant change with "connected" true is passed on, to onWiFiConnected of the given
     * listener; registered in onCreate and unregistered in onDestroy.
     */
    public void registerNetworkReceiver(final NetworkStateListener listener) {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
                    if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                        listener.onWiFiConnected();
                    }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * The null check and reset make a second call harmless.
     */
    public void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        networkReceiver = null;
    }

    /**
     * Waits up to 100 tries of 100 ms for the network name, then switches to the connection last
     * used in that network, if any.
     */
    public void onWiFiConnected() {
        String SSID = getNetworkSSID(100, 100);
        if (SSID != null) {
            changeConnectionBySSID(SSID);
        }
    }

    /**
     * Returns false when no saved connection belongs to the network. With a connection in use it
     * switches through onConnectionSwiped, which does nothing if it is the same one; without one
     * it only sets the intent id for the next setupCurrentConnection.
     */
    private boolean changeConnectionBySSID(String SSID) {
        Connection connection = connectionManager.getLastConnectionInNetwork(SSID);
        if (connection == null) return false;

        if (currentConnection != null) {
            onConnectionSwiped(connection);
            getIntent().putExtra("connectionId", connection.id);
        } else if (currentConnection == null) {
            getIntent().putExtra("connectionId", connection.id);
        }
        return true;
    }

    /**
     * Reads the name once and then retries up to attempts times, sleeping delay ms before each;
     * (1, 100) reads at most twice over about 100 ms. An interrupted sleep is printed and the loop
     * continues.
     */
    private String getNetworkSSID(int attempts, long delay) {
        String SSID = null;
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        SSID = wifiManager.getConnectionInfo().getSSID();
        while (SSID == null && attempts > 0) {
            attempts--;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SSID = wifiManager.getConnectionInfo().getSSID();
        }
        // A name starting with a double quote loses its first and last characters, e.g. a
        // seven-character name in quotes becomes five characters.
        if ((SSID != null) && (SSID.length() > 1) && (SSID.charAt(0) == '\"'))
            SSID = SSID.substring(1, SSID.length() - 1);
        return SSID;
    }

    /**
     * Needs a non-null currentConnection; its callers reach it only in proxy mode, where that
     * holds.
     */
    private boolean isEnabledRemoteMode() {
        return ((currentConnection.proxySetting != null) && (currentConnection.remoteAccessMode == ServerRemoteAccessMode.CLOUD));
    }


    /**
     * Keeps at most one pending retry: sleep removes an earlier message before posting, so
     * repeated failures do not stack, and the retry runs connectStep2 only if the connection it
     * was scheduled for is still the current one.
     */
    private class ConnectAgainHandler extends Handler {
        public Connection appropriate;

        @Override
        public void handleMessage(Message msg) {
            if (currentConnection == appropriate) {
                Log.i("HomerREQ", "handleMessage()");
                connectStep2();
            }
        }

        public void sleep(long delayMillis, Connection timerTarget) {
            removeMessages(0);
            appropriate = timerTarget;
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

}
