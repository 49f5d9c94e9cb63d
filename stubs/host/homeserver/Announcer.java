/*
 * Stand-in for the home server's announcing of itself on the LAN (part of the server, which
 * commands other machines): an mDNS service "_wiho._tcp.local." with the text properties UUID,
 * friendlyName ("WiHome [<server name>]") and IP, and answers to SSDP M-SEARCH on
 * 239.255.255.250:1900 whose LOCATION is a device description it serves itself (UDN holding
 * "Upnp-WiHome", friendlyName, serialNumber = UUID). Multicast stays on lo: it runs in the test
 * JVM's network namespace.
 */
package homeserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Announcer {

    public static final String SERVICE_TYPE = "_wiho._tcp.local.";
    private static final InetSocketAddress SSDP_GROUP = new InetSocketAddress("239.255.255.250", 1900);

    private final HomeServer server;
    private volatile String address;
    private JmDNS jmdns;
    private ServiceInfo service;
    private MulticastSocket ssdp;
    private HttpServer description;

    /** Announces server as reached at address (e.g. "127.0.0.1"). */
    public Announcer(HomeServer server, String address) {
        this.server = server;
        this.address = address;
    }

    public synchronized Announcer start() throws IOException {
        description = HttpServer.create(new InetSocketAddress(0), 0);
        description.createContext("/description.xml", exchange -> {
            byte[] body = descriptionXml().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        description.start();

        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(SSDP_GROUP, NetworkInterface.getByName("lo"));
        final MulticastSocket socket = ssdp;
        Thread answering = new Thread(() -> answer(socket), "ssdp-announcer");
        answering.setDaemon(true);
        answering.start();

        jmdns = JmDNS.create(InetAddress.getByAddress("wihome-server", new byte[]{0, 0, 0, 0}), "wihome-server");
        register();
        return this;
    }

    public synchronized void stop() {
        if (ssdp == null)
            return;
        ssdp.close();
        description.stop(0);
        try {
            jmdns.unregisterAllServices();
            jmdns.close();
        } catch (IOException ignored) {
        }
    }

    private void register() throws IOException {
        Map<String, String> properties = new HashMap<>();
        properties.put("UUID", server.uuid);
        properties.put("friendlyName", friendlyName());
        properties.put("IP", address);
        service = ServiceInfo.create(SERVICE_TYPE, "WiHome " + server.serverName, 443, 0, 0, properties);
        jmdns.registerService(service);
    }

    private String friendlyName() {
        return "WiHome [" + server.serverName + "]";
    }

    private String descriptionXml() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + friendlyName() + "</friendlyName>\n"
                + "<manufacturer>WiHome</manufacturer>\n<modelName>WiHome server</modelName>\n"
                + "<serialNumber>" + server.uuid + "</serialNumber>\n"
                + "<UDN>uuid:Upnp-WiHome-" + server.uuid + "</UDN>\n</device>\n</root>\n";
    }

    /** Answers each M-SEARCH for all devices or root devices to its sender. */
    private void answer(MulticastSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                String target = header(text, "ST");
                if (!text.startsWith("M-SEARCH") || !(target.equals("ssdp:all") || target.equals("upnp:rootdevice")))
                    continue;
                String response = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + address + ":" + description.getAddress().getPort() + "/description.xml\r\n"
                        + "SERVER: Linux UPnP/1.0 WiHome/1.0\r\nST: upnp:rootdevice\r\n"
                        + "USN: uuid:Upnp-WiHome-" + server.uuid + "::upnp:rootdevice\r\n\r\n";
                byte[] data = response.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed())
                    return;
            }
        }
    }

    private static String header(String text, String name) {
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return line.substring(colon + 1).trim();
        }
        return "";
    }
}
