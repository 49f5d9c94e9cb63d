/*
 * Stand-in for the home-automation server (it commands other machines, so it is not rebuilt): a
 * small HTTP and HTTPS server with a sample project (panels, cells and their current values) that
 * answers the REST calls the app makes under /api, applies the events it receives, checks the
 * password, and serves icons and backgrounds it draws itself. HTTP and HTTPS share one port (the
 * first byte tells them apart), as the app calls both http:// and https:// on the LAN address.
 * Tests start it in-process; StartApp starts it for a run.
 */
package homeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeServer {

    public static final int HT_BIT = 0x2000, HT_BYTE = 0x4000, HT_PROC = 0x6000, HT_TEMP = 0xA000;
    public static final int[] ICON_SIZES = {40, 60, 80, 100, 120, 160, 200, 240, 320, 400};

    public static class Cell {
        public final String objectId, typeNumber, description, minimum, maximum, step;
        public final int preset, style, column, row;
        public volatile int value;

        public Cell(String objectId, String typeNumber, int preset, int style, String description, int column, int row,
             String minimum, String maximum, String step, int value) {
            this.objectId = objectId;
            this.typeNumber = typeNumber;
            this.preset = preset;
            this.style = style;
            this.description = description;
            this.column = column;
            this.row = row;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.value = value;
        }

        /** Switch cells show icon 1 when on; the others always icon 0. */
        public int iconIndex() {
            return (value & 0xE000) == HT_BIT ? value & 1 : 0;
        }
    }

    public static class Panel {
        public final String objectId, description;
        public final int rowCount, columnCount;
        public final List<Cell> cells = new ArrayList<>();

        Panel(String objectId, String description, int rowCount, int columnCount) {
            this.objectId = objectId;
            this.description = description;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
        }
    }

    public volatile String serverName = "Villa";
    public volatile String uuid = "5f3c2a10-7d4e-4b8a-9c61-0a1b2c3d4e5f";
    public volatile String hgVersion = "3.2.1";
    public volatile int projectVersion = 7;
    public volatile String password = "secret";
    public volatile boolean proxySupport = true;
    public volatile String resourcesVersion = "";
    /** When set, the next password-checked call answers StatusText 2004 (project changed). */
    public volatile boolean answerProjectChanged;
    public final List<Panel> panels = Collections.synchronizedList(new ArrayList<Panel>());
    public final JSONArray cameras = new JSONArray();
    /** Every request received, as "path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The VPN archives uploaded to api/mywihome. */
    public final List<byte[]> uploadedArchives = Collections.synchronizedList(new ArrayList<byte[]>());

    /** Further handlers, by path prefix, that other stand-ins register (tried first). */
    public final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

    private HttpServer http;
    private HttpsServer https;
    private final List<ServerSocket> fronts = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();

    public HomeServer() {
        Panel living = new Panel("P1", "Living room", 2, 3);
        living.cells.add(new Cell("C11", "1", 1, 0, "Ceiling light", 0, 0, "0x2000", "0x2001", "0x2001", HT_BIT));
        living.cells.add(new Cell("C12", "2", 3, 1, "Heating", 1, 0, "0xA064", "0xA12C", "0xA005", HT_TEMP | 210));
        living.cells.add(new Cell("C13", "3", 4, 1, "Dimmer", 2, 0, "0x6000", "0x6064", "0x600A", HT_PROC | 50));
        living.cells.add(new Cell("C14", "4", 2, 0, "Blinds", 0, 1, "0x2000", "0x2000", "0x2001", HT_BIT | 1));
        living.cells.add(new Cell("C15", "5", 0, 2, "Temperature", 1, 1, "0xA000", "0xA000", "0xA000", HT_TEMP | 235));
        // a camera's id is a number: the app reads camconf's objectId as an int to match it
        living.cells.add(new Cell("16", "770", 0, 0, "Camera", 2, 1, "0x0", "0x0", "0x0", 0));
        Panel garden = new Panel("P2", "Garden", 1, 2);
        garden.cells.add(new Cell("C21", "1", 1, 0, "Garden lamp", 0, 0, "0x2000", "0x2001", "0x2001", HT_BIT | 1));
        garden.cells.add(new Cell("C22", "6", 0, 1, "Sprinkler", 1, 0, "0x4000", "0x40FF", "0x4001", HT_BYTE | 3));
        Panel kitchen = new Panel("P3", "Kitchen", 1, 2);
        kitchen.cells.add(new Cell("C31", "1", 0, 0, "Worktop light", 0, 0, "0x2000", "0x2001", "0x2001", HT_BIT));
        kitchen.cells.add(new Cell("C32", "5", 0, 2, "Fridge", 1, 0, "0xA000", "0xA000", "0xA000", HT_TEMP | 0x1000 | 40));
        panels.add(living);
        panels.add(garden);
        panels.add(kitchen);
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the port.
     */
    public int start(int port) throws Exception {
        return start("127.0.0.1", port);
    }

    /**
     * Starts on ip at each port (e.g. 443 and 80, as the app's plain LAN address needs) and
     * returns the first port.
     */
    public int start(String ip, int... ports) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        for (int port : ports) {
            ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName(ip));
            fronts.add(front);
            Thread acceptor = new Thread(() -> accept(front), "home-server");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return fronts.get(0).getLocalPort();
    }

    public void stop() {
        for (ServerSocket front : fronts) {
            try {
                front.close();
            } catch (IOException ignored) {
            }
        }
        http.stop(0);
        https.stop(0);
    }

    public Cell cell(String objectId) {
        synchronized (panels) {
            for (Panel panel : panels)
                for (Cell cell : panel.cells)
                    if (cell.objectId.equals(objectId))
                        return cell;
        }
        return null;
    }

    public int count(String pathPrefix) {
        int count = 0;
        synchronized (requests) {
            for (String request : requests)
                if (request.startsWith(pathPrefix))
                    count++;
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> params = parse(query);
        for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
            if (path.startsWith(route.getKey())) {
                route.getValue().handle(exchange);
                return;
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/api/")) {
                answer(exchange, 200, "application/json", api(path.substring(5), params, body).toString());
            } else if (path.startsWith("/icons/") || path.startsWith("/skins/")) {
                byte[] file = file(path);
                if (file == null)
                    answer(exchange, 404, "text/plain", "not found");
                else
                    answer(exchange, 200, path.endsWith(".txt") ? "text/plain" : "image/png", file);
            } else {
                answer(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            answer(exchange, 500, "text/plain", e.toString());
        }
    }

    private JSONObject api(String call, Map<String, String> params, byte[] body) throws JSONException {
        JSONObject result = new JSONObject();
        if (call.equals("systemstatus")) {
            return result.put("HGVersion", hgVersion).put("ServerName", serverName).put("ProjectVersion", projectVersion)
                    .put("UUID", uuid).put("ProxySupport", proxySupport).put("ResourcesVersion", resourcesVersion);
        }
        // the app asks for the cameras' configuration without the password
        if (call.equals("camconf"))
            return result.put("StatusText", "OK").put("CamerasProperties", cameras);
        if (!password.equals(params.get("password")))
            return result.put("StatusText", "2001");
        if (answerProjectChanged) {
            answerProjectChanged = false;
            return result.put("StatusText", "2004");
        }
        result.put("StatusText", "OK").put("ProjectVersion", projectVersion);
        switch (call) {
            case "allpanels": {
                JSONArray list = new JSONArray();
                synchronized (panels) {
                    for (Panel panel : panels)
                        list.put(new JSONObject().put("ObjectId", panel.objectId).put("DescriptionText", panel.description));
                }
                return result.put("MobileDisplayProperties", list);
            }
            case "panelconfig": {
                Panel panel = panel(params.get("id"));
                if (panel == null)
                    return new JSONObject().put("StatusText", "2002");
                JSONArray cells = new JSONArray();
                for (int i = 0; i < panel.cells.size(); i++) {
                    Cell cell = panel.cells.get(i);
                    cells.put(new JSONObject().put("ObjectId", cell.objectId).put("TypeNumber", cell.typeNumber)
                            .put("Preset", cell.preset).put("Style", cell.style).put("CellDescription", cell.description)
                            .put("CellIndex", i).put("Minimum", cell.minimum).put("Maximum", cell.maximum)
                            .put("Step", cell.step).put("CellColumn", cell.column).put("CellRow", cell.row));
                }
                return result.put("MobileDisplayProperties", new JSONObject().put("RowCount", panel.rowCount)
                        .put("ColumnCount", panel.columnCount).put("Cells", cells));
            }
            case "panelstatus": {
                Panel panel = panel(params.get("id"));
                if (panel == null)
                    return new JSONObject().put("StatusText", "2002");
                JSONArray values = new JSONArray();
                for (Cell cell : panel.cells) {
                    values.put(new JSONObject().put("VeObjectId", cell.objectId).put("IconIndex", String.valueOf(cell.iconIndex()))
                            .put("DisplayValue", "0x" + Integer.toHexString(cell.value))
                            .put("DisplayValueString", displayString(cell.value)).put("DisplayType", String.valueOf(cell.value & 0xE000)));
                }
                return result.put("CellValues", values);
            }
            case "xevent": {
                Cell cell = cell(params.get("id"));
                if (cell == null || params.get("value") == null)
                    return new JSONObject().put("StatusText", "2003");
                apply(cell, Integer.decode(params.get("value")));
                return result;
            }
            case "downloadtest":
                return result.put("Status", true);
            case "mywihome":
                uploadedArchives.add(body);
                return result.put("StatusText", 0);
            default:
                return new JSONObject().put("StatusText", "2005");
        }
    }

    /**
     * A click (presets 0 and 1) toggles a switch; a yes/no answer (1 yes, 2 no) sets it; other
     * values replace the cell's value.
     */
    private static void apply(Cell cell, int value) {
        if (cell.preset <= 1)
            cell.value = (cell.value & 0xE000) == HT_BIT ? cell.value ^ 1 : cell.value;
        else if (cell.preset == 2)
            cell.value = (cell.value & ~1) | ((value & 0xFF) == 1 ? 1 : 0);
        else
            cell.value = value;
    }

    private static String displayString(int value) {
        switch (value & 0xE000) {
            case HT_BIT:
                return (value & 1) == 1 ? "On" : "Off";
            case HT_TEMP:
                return ((value & 0x1000) != 0 ? "-" : "") + (value & 0xFFF) / 10.0;
            case HT_PROC:
                return (value & 0xFF) + "%";
            default:
                return String.valueOf(value & 0xFF);
        }
    }

    private Panel panel(String objectId) {
        synchronized (panels) {
            for (Panel panel : panels)
                if (panel.objectId.equals(objectId))
                    return panel;
        }
        return null;
    }

    /**
     * icons/NNN/list.txt and icons/NNN/TYPE.INDEX.png for each size; skins/list.txt and the
     * backgrounds it names (NAME.1.WIDTH.HEIGHT.png).
     */
    private synchronized byte[] file(String path) throws IOException {
        if (images.containsKey(path))
            return images.get(path);
        String[] parts = path.split("/");
        byte[] file = null;
        if (parts.length == 4 && parts[1].equals("icons") && isIconSize(parts[2])) {
            int size = Integer.parseInt(parts[2]);
            List<String> names = iconNames();
            if (parts[3].equals("list.txt"))
                file = String.join("\n", names).getBytes(StandardCharsets.UTF_8);
            else if (names.contains(parts[3]))
                file = icon(parts[3], size);
        } else if (parts.length == 3 && parts[1].equals("skins")) {
            String[] skins = {"plain.1.320.470.png", "plain.1.470.320.png", "plain.1.720.1280.png", "plain.1.1280.720.png"};
            if (parts[2].equals("list.txt"))
                file = String.join("\n", skins).getBytes(StandardCharsets.UTF_8);
            else if (List.of(skins).contains(parts[2])) {
                String[] name = parts[2].split("\\.");
                file = picture(Integer.parseInt(name[2]), Integer.parseInt(name[3]), new Color(0x24, 0x33, 0x4a), null);
            }
        }
        if (file != null && !path.endsWith("list.txt"))
            images.put(path, file);
        return file;
    }

    private static boolean isIconSize(String name) {
        for (int size : ICON_SIZES)
            if (String.format("%03d", size).equals(name))
                return true;
        return false;
    }

    private List<String> iconNames() {
        List<String> names = new ArrayList<>();
        synchronized (panels) {
            for (Panel panel : panels)
                for (Cell cell : panel.cells)
                    for (String name : new String[]{cell.typeNumber + ".0.png", cell.typeNumber + ".1.png"})
                        if (!names.contains(name))
                            names.add(name);
        }
        return names;
    }

    /** One filled circle, a colour per type, lighter for icon 1 (on). */
    private static byte[] icon(String name, int size) throws IOException {
        String[] parts = name.split("\\.");
        float hue = (Math.abs(parts[0].hashCode()) % 12) / 12f;
        Color colour = Color.getHSBColor(hue, 0.6f, parts[1].equals("1") ? 1f : 0.55f);
        return picture(size, size, null, colour);
    }

    private static byte[] picture(int width, int height, Color background, Color circle) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        if (circle != null) {
            g.setColor(circle);
            g.fillOval(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The query's parameters, decoded. */
    public static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        answer(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    /** A self-signed certificate, made once with the JDK's keytool. */
    public static SSLContext selfSignedContext() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "homeserver-selfsigned.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=home-server")
                    .redirectErrorStream(true).start();
            readAll(keytool.getInputStream());
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Hands each connection to the HTTPS server when it opens with a TLS record, else to HTTP. */
    private void accept(ServerSocket front) {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread relay = new Thread(() -> relay(client));
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try {
            PushbackInputStream in = new PushbackInputStream(client.getInputStream());
            int first = in.read();
            if (first == -1) {
                client.close();
                return;
            }
            in.unread(first);
            int port = (first == 0x16 ? https : http).getAddress().getPort();
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), port);
            Thread upstream = new Thread(() -> pipe(in, backend, backend));
            upstream.setDaemon(true);
            upstream.start();
            pipe(backend.getInputStream(), client, backend);
            client.close();
            backend.close();
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(InputStream from, Socket to, Socket other) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = from.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                to.close();
                other.close();
            } catch (IOException ignored) {
            }
        }
    }
}
