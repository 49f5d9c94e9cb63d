/*
 * Stand-in for CyberLink's UPnP ControlPoint (no registry serves the library), written from
 * UPnPClient's calls: search(target) sends an SSDP M-SEARCH to 239.255.255.250:1900; each answer's
 * LOCATION is fetched once and its device description read into the root device list; every
 * listener hears each answer.
 */
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class ControlPoint {

    private static final InetSocketAddress SSDP_GROUP = new InetSocketAddress("239.255.255.250", 1900);

    private final List<SearchResponseListener> listeners = new ArrayList<>();
    private final DeviceList deviceList = new DeviceList();
    private DatagramSocket socket;

    public void addSearchResponseListener(SearchResponseListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Unlike CyberLink's start(), which also joins the SSDP multicast group to hear NOTIFY
     * announcements and sends a first search, this only opens a unicast socket, so devices appear
     * only after search is called and they answer it.
     */
    public synchronized boolean start() {
        if (socket != null)
            return true;
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            return false;
        }
        final DatagramSocket receiving = socket;
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                receive(receiving);
            }
        }, "ssdp-receiver");
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    public synchronized boolean stop() {
        if (socket != null)
            socket.close();
        socket = null;
        return true;
    }

    public boolean search(String target) {
        DatagramSocket sending;
        synchronized (this) {
            sending = socket;
        }
        if (sending == null)
            return false;
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: "
                + target + "\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        try {
            sending.send(new DatagramPacket(data, data.length, SSDP_GROUP));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public DeviceList getDeviceList() {
        synchronized (deviceList) {
            DeviceList copy = new DeviceList();
            copy.addAll(deviceList);
            return copy;
        }
    }

    private void receive(DatagramSocket receiving) {
        byte[] buffer = new byte[2048];
        while (!receiving.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                receiving.receive(datagram);
            } catch (IOException e) {
                return;
            }
            SSDPPacket packet = new SSDPPacket(datagram.getData(), datagram.getLength());
            String location = packet.getLocation();
            // Devices are only added, never removed: CyberLink's control point drops devices whose
            // announced lease expires, but this stub keeps every device it has read.
            if (location.length() > 0 && findDevice(location) == null) {
                Device device = readDescription(location);
                if (device != null) {
                    synchronized (deviceList) {
                        deviceList.add(device);
                    }
                }
            }
            List<SearchResponseListener> current;
            synchronized (listeners) {
                current = new ArrayList<>(listeners);
            }
            for (SearchResponseListener listener : current)
                listener.deviceSearchResponseReceived(packet);
        }
    }

    private Device findDevice(String location) {
        synchronized (deviceList) {
            for (Device device : deviceList) {
                if (device.getLocation().equals(location))
                    return device;
            }
        }
        return null;
    }

    private static Device readDescription(String location) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = in.read(chunk)) > 0)
                    body.write(chunk, 0, count);
            }
            String xml = body.toString("UTF-8");
            return new Device(location, element(xml, "UDN"), element(xml, "friendlyName"), element(xml, "serialNumber"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The text of the first element of that name (the root device's comes first).
     */
    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }
}
