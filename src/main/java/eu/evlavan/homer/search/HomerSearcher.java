/*
 * Runs one timed LAN search that drives MDNSClient and UPnPClient at the same time and merges what
 * both report through SearchListener into one list, deduplicated by deviceUUID. searchForHomer
 * sizes the search from the Wi-Fi signal strength, starts both clients and schedules three
 * handlers: the overall timeout, a periodic restart of the mDNS search, and a 50 ms progress
 * dialog refresh. When the timeout fires, both clients are stopped and the collected list goes to
 * the HomerSearchListener. cancelSearch stops the clients and drops pending handler messages
 * without calling the listener.
 */
package eu.evlavan.homer.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum HomerSearcher implements SearchListener {
    INSTANCE;

    private MDNSClient mdnsClient;
    private UPnPClient upnpClient;
    private WifiManager wifi;
    private HomerSearchListener searchListener;
    /**
     * Filled by the client callbacks and handed to the listener as this very object; the next
     * searchForHomer clears it, so a listener that keeps the list sees it emptied.
     */
    private ArrayList<Connection> foundedConnections = new ArrayList<>();
    /**
     * Matches six hex pairs separated by ':' or '-', e.g. "00:1A:2B:3C:4D:5E"; devices named like
     * this are left out of the results.
     */
    private static final String MAC_REGEXP = "^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$";
    private ProgressDialog progressDialog;
    private long startTime;
    private long searchTime;
    private int mdnsCount = 0;
    private int repeats;
    private Toast rssiToast;


    private TimeoutHandler restartHandler;
    private TimeoutHandler timeoutHandler;
    private TimeoutHandler progressHandler;


    HomerSearcher() {
        mdnsClient = MDNSClient.INSTANCE;
        upnpClient = new UPnPClient();
    }

    /******************************************************************************************************************************************/
    /* TimeoutHandler */
    /******************************************************************************************************************************************/

    class TimeoutHandler extends Handler {

        /**
         * Built with the no-argument Handler constructor, so each handler is bound to the Looper
         * of the thread that calls searchForHomer, and its messages run on that thread.
         */
        @Override
        public void handleMessage(Message msg) {
            timeout();
        }

        /**
         * Removing message 0 first keeps at most one pending tick per handler, so calling sleep
         * again restarts the countdown instead of adding a second one.
         */
        public void sleep(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Stops both clients and the progress ticks, then reports whatever has been collected, which
     * may be an empty list.
     */
    private void timeout() {
        Log.i("MDNS", "Timeout");
        mdnsClient.stopSearching();
        upnpClient.stopSearching();
        progressHandler.removeMessages(0);
        if (searchListener != null) {
            searchListener.onSearchFinished(foundedConnections);
        }
    }

    /**
     * With repeats = 3, the ticks at 4.9 s and 9.8 s bring mdnsCount to 1 and 2 and restart the
     * search; the tick at 14.7 s brings it to 3, so nothing restarts or reschedules. Stopping
     * first is required because stopSearching clears the client's listener, and searchForHomer
     * then sets it again.
     */
    private void restartMDNS() {
        mdnsCount++;
        if (mdnsCount < repeats) {
            mdnsClient.stopSearching();
            mdnsClient.searchForHomer(this);
            restartHandler.sleep(4900);
        }
    }

    /**
     * Must be called on a thread that has a Looper, because the TimeoutHandler instances are
     * created here.
     */
    public void searchForHomer(HomerSearchListener listener, Context context, ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        int rssi = info.getRssi();
        // A weaker Wi-Fi signal gives more search rounds
        int time = -rssi - 50;
        // The clamp keeps time between 20 and 50, e.g. an RSSI of -80 gives 30, and -100 gives 50.
        if (time < 20) {
            time = 20;
        }
        if (time > 50) {
            time = 50;
        }
        // Gives 1 to 7 rounds, raised to at least 2: RSSI -80 gives (30-20)/5+1 = 3, and anything
        // at -70 or stronger gives 1, which becomes 2.
        repeats = ((time - 20) / 5) + 1;
        if (repeats <= 1) {
            repeats = 2;
        }
        Log.i("SEARCH", "rep " + repeats);
        startTime = System.currentTimeMillis();
        searchListener = listener;
        // Both clients report into this list, so it is emptied before either client is started.
        foundedConnections.clear();
        mdnsClient.searchForHomer(this);
        upnpClient.searchForHomer(this, repeats);
        timeoutHandler = new TimeoutHandler();

        // Each round is 5 s, so 3 rounds time out after 15000 ms; the UPnP client is given the
        // same repeats and scales its own retries from it.
        searchTime = repeats * 5 * 1000;
        Log.i("SEARCH", "searchTIme  " + searchTime);
        timeoutHandler.sleep(searchTime);

        if (rssi < -85) {
            rssiToast = Toast.makeText(context, R.string.toastWifiLowStrength, Toast.LENGTH_LONG);
            rssiToast.show();
        }

        // Reset here; the first restart tick cannot fire until 4900 ms after this call.
        mdnsCount = 0;
        restartHandler = new TimeoutHandler() {
            @Override
            public void handleMessage(Message msg) {
                restartMDNS();
            }
        };
        restartHandler.sleep(4900);


        // Reschedules itself every 50 ms whatever the dialog state is; only the timeout and
        // cancelSearch remove it.
        progressHandler = new TimeoutHandler() {
            public void handleMessage(Message msg) {
                if (HomerSearcher.this.progressDialog != null && HomerSearcher.this.progressDialog.isShowing()) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    HomerSearcher.this.progressDialog.setMax((int) searchTime);
                    HomerSearcher.this.progressDialog.setProgress((int) elapsed);
                }
                sleep(50);
            }
        };
        progressHandler.sleep(50);
    }

    /**
     * The null checks cover a cancel made before any search has created the handlers; upnpClient
     * is always set by the constructor.
     */
    public void cancelSearch() {
        if (mdnsClient != null) {
            mdnsClient.stopSearching();
        }
        upnpClient.stopSearching();
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
        }
        if (restartHandler != null) {
            restartHandler.removeMessages(0);
        }
        if (progressHandler != null) {
            progressHandler.removeMessages(0);
        }
        if (rssiToast != null) {
            rssiToast.cancel();
        }
    }

    @Override
    public void onConnectionFound(Connection connection) {
        // Reports with an empty deviceUUID are dropped, because the UUID is the key for both
        // deduplication and removal.
        if (connection.deviceUUID.length() > 0) {
            addConnection(connection);
        }
    }

    @Override
    public void onConnectionRemoved(Connection connection) {
        if (connection.deviceUUID.length() > 0) {
            removeConnection(connection);
        }
    }

    /**
     * Compiles the pattern again on every call; any RuntimeException, such as the one thrown for a
     * null input, counts as no match, so such a name is kept.
     */
    private boolean isMatch(String s, String pattern) {
        try {
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(s);
            return matcher.matches();
        } catch (RuntimeException e) {
            return false;
        }
    }


    /**
     * The first report for a UUID keeps its entry; a later report only sets mdnsConnection when it
     * came from mDNS, so a device seen by both clients stays listed once. Synchronized so the two
     * clients' reports do not change the list at the same time.
     */
    private synchronized void addConnection(Connection connection) {
        if (!isMatch(connection.name, HomerSearcher.MAC_REGEXP)) {
            for (Connection foundedConnection : foundedConnections) {
                if (foundedConnection.deviceUUID.equals(connection.deviceUUID)) {
                    if (connection.mdnsConnection) {
                        foundedConnection.mdnsConnection = true;
                    }
                    return;
                }
            }
            foundedConnections.add(connection);
        }
    }

    private synchronized void removeConnection(Connection connection) {
        for (int i = 0; i < foundedConnections.size(); i++) {
            if (foundedConnections.get(i).deviceUUID.equals(connection.deviceUUID)) {
                // Removes every entry with the UUID; stepping i back rechecks the element that
                // slid into the freed index.
                foundedConnections.remove(i--);
            }
        }
    }
}
