/*
 * Finds devices over UPnP/SSDP with a CyberGarage ControlPoint: searchForHomer starts the control
 * point on a worker thread and sends "upnp:rootdevice" searches, then a handler sends another one
 * every second until a retry count based on repeats runs out, then stops. Every search response
 * causes a scan of the control point's whole device list for UDNs containing "Upnp-WiHome". Each
 * new host address is reported once per search as a Connection. stopSearching, or the end of the
 * retries, sets homerSearchFinished, after which timer ticks and late responses do nothing.
 */
package eu.evlavan.homer.search;

import android.os.Handler;
import android.os.Message;

import eu.evlavan.homer.Connection;

import java.util.ArrayList;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class UPnPClient implements SearchResponseListener {

    private ControlPoint controlPoint;
    private SearchListener listener;

    /**
     * Once true, it silences both timeout and deviceSearchResponseReceived until the next
     * searchForHomer.
     */
    private Boolean homerSearchFinished = false;
    /**
     * Host addresses already reported in this search; it deduplicates repeated responses from the
     * same device.
     */
    private ArrayList<String> addressesFound = new ArrayList<String>();
    private static final int MAX_TRY_COUNT = 30;
    private int tryCount = MAX_TRY_COUNT;
    private int timeoutCounter;
    private TimeoutHandler timeoutHandler;

    /**
     * Bound to the Looper of the thread that calls searchForHomer; sleep keeps at most one pending
     * tick.
     */
    class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            timeout();
        }

        public void sleep(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    public void searchForHomer(SearchListener listener, int repeats) {
        this.listener = listener;
        addressesFound.clear();
        homerSearchFinished = false;
        controlPoint = new ControlPoint();
        controlPoint.addSearchResponseListener(this);
        timeoutHandler = new TimeoutHandler();
        timeoutHandler.sleep(1000);
        // With repeats = 3, tryCount is 14: ticks at 1 s to 15 s each send a search, and the tick
        // at 16 s stops the control point. HomerSearcher's own 15 s timeout normally stops it
        // first.
        tryCount = 5 * repeats - 1;
        timeoutCounter = 0;
        startSearch();
    }

    private void startSearch() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                controlPoint.start();
                // Starting the control point and sending the first two searches happen off the
                // calling thread.
                for (int i = 0; i < 2; i++) {
                    controlPoint.search("upnp:rootdevice");
                }
            }
        });
        thread.start();
    }

    /**
     * Each tick compares the counter before incrementing it, so tryCount + 1 searches follow the
     * first two before the stop branch is reached.
     */
    private void timeout() {
        if (!homerSearchFinished && timeoutCounter > tryCount) {
            controlPoint.stop();
            homerSearchFinished = true;
        } else if (!homerSearchFinished) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    controlPoint.search("upnp:rootdevice");
                }
            });
            thread.start();
            timeoutCounter++;
            timeoutHandler.sleep(1000);
        }
    }

    @Override
    public void deviceSearchResponseReceived(SSDPPacket packet) {
        if (!homerSearchFinished) {
            // Scans every known root device, not only the one that answered; addressesFound keeps
            // devices already seen from being reported again.
            DeviceList rootDevList = controlPoint.getDeviceList();
            int nRootDevs = rootDevList.size();
            for (int n = 0; n < nRootDevs; n++) {
                Device dev = rootDevList.getDevice(n);
                String udn = dev.getUDN();
                if (udn.contains("Upnp-WiHome")) {
                    String address = dev.getLocation();
                    address = address.replace("http://", "").replace("https://", "");
                    address = address.substring(0, address.indexOf(":"));
                    if (!addressesFound.contains(address)) {
                        addressesFound.add(address);
                        Connection conn = new Connection();
                        String name = dev.getFriendlyName();
                        conn.name = name.substring("WiHome [".length(), name.indexOf(']'));
                        conn.lanAddress = address;
                        // The serial number serves as the UUID; mdnsConnection stays at its
                        // default, and the name is cut the same way as for mDNS.
                        conn.deviceUUID = dev.getSerialNumber();
                        if (listener != null) {
                            listener.onConnectionFound(conn);
                        }
                    }
                }
            }
        }
    }

    public void stopSearching() {
        if (controlPoint != null) {
            controlPoint.stop();
        }
        // A tick that is still pending is not removed; it fires later and does nothing because of
        // this flag.
        homerSearchFinished = true;
    }

}
