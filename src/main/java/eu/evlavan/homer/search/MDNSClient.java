/*
 * Wraps a JmDNS instance that listens for "_wiho._tcp.local." services and turns resolved or
 * removed services into Connections sent to one SearchListener. initWithContext takes a
 * reference-counted Wi-Fi multicast lock, which Android needs before the app receives multicast
 * packets, and release gives it back. searchForHomer creates a fresh JmDNS instance and registers
 * for the service type. stopSearching unregisters, closes that instance on a background thread and
 * clears the listener, so events arriving later are ignored.
 */
package eu.evlavan.homer.search;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import eu.evlavan.homer.Connection;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public enum MDNSClient implements ServiceListener {
    INSTANCE;

    private JmDNS jmdns;
    private SearchListener listener;
    private WifiManager.MulticastLock lock;

    private final static String serviceType = "_wiho._tcp.local.";

    private static final String propertyUUID = "UUID", propertyNAME = "friendlyName", propertyIP = "IP";


    MDNSClient() {
    }

    /**
     * Each call acquires once on a reference-counted lock, and the lock is held until release is
     * called.
     */
    public void initWithContext(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("wihome_lock");
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    /**
     * Nulling the field makes a second release do nothing.
     */
    public void release() {
        if (lock != null) {
            lock.release();
        }
        lock = null;
    }

    public void searchForHomer(SearchListener listener) {
        Log.i("MDNS", "Start");
        this.listener = listener;
        try {
            jmdns = JmDNS.create(InetAddress.getByAddress("wihome-client", new byte[]{0, 0, 0, 0}));
            jmdns.addServiceListener(serviceType, this);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public void stopSearching() {
        Log.i("MDNS", "Stop");
        if (jmdns != null) {
            jmdns.removeServiceListener(serviceType, this);
            // Closing runs on its own thread through a final copy of the instance, so the caller
            // does not wait for close, and the field can be cleared right away.
            final JmDNS _jmdns = jmdns;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        _jmdns.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            jmdns = null;
        }
        listener = null;
    }


    /**
     * Returns null unless the IP, UUID and friendlyName properties are all present, and callers
     * skip null. The name is cut from after "WiHome [" up to the first ']', e.g. "WiHome
     * [Kitchen]" gives "Kitchen".
     */
    private Connection connectionFromService(ServiceInfo service) {
        String lan = service.getPropertyString(propertyIP);
        String deviceId = service.getPropertyString(propertyUUID);
        String name = service.getPropertyString(propertyNAME);

        Connection conn = null;
        if (lan != null && name != null && deviceId != null) {
            conn = new Connection();
            conn.name = name.substring("WiHome [".length(), name.indexOf(']'));
            conn.lanAddress = lan;
            conn.deviceUUID = deviceId;
            conn.mdnsConnection = true;
            Log.i("MDNS", "Connection " + conn.name + " : " + conn.lanAddress);
        }
        return conn;
    }

    /**
     * Left empty, so a service is reported only once it is resolved and its properties are
     * available.
     */
    @Override
    public void serviceAdded(ServiceEvent serviceEvent) {
    }

    @Override
    public void serviceRemoved(ServiceEvent serviceEvent) {
        ServiceInfo service = serviceEvent.getInfo();
        Connection conn = connectionFromService(service);
        // Read into a local once, so a stopSearching that clears the field between the check and
        // the call cannot cause a call on null.
        SearchListener listener = this.listener;
        if (conn != null && listener != null) {
            listener.onConnectionRemoved(conn);
        }
    }

    @Override
    public void serviceResolved(ServiceEvent serviceEvent) {
        ServiceInfo service = serviceEvent.getInfo();
        Connection conn = connectionFromService(service);
        SearchListener listener = this.listener;
        if (conn != null && listener != null) {
            listener.onConnectionFound(conn);
        }
    }
}
