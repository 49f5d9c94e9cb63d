/*
 * Stand-in for the cloud service (a sign-in service that commands machines, so it is not rebuilt):
 * it keeps accounts (created inactive, activated by the code it mails, locked after three wrong
 * passwords), tokens (an expired or unknown one answers 600), the servers registered per account
 * with their VPN configs and archives, and resource packages, and answers the app's calls under
 * /api in the {"response":{"status":{"errorCode","message"},"data":{"object"|"array"}}} shape.
 * It listens where its name resolves (stubs/netns/hosts), HTTPS on 443 and HTTP on 80 (the
 * package files). Its SOCKS5 proxies (startProxy) are the served java-socks-proxy-server, which
 * lets in an account's alias, or one of its servers' UUID, with the account's password.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ServerSocketFactory;

import homeserver.HomeServer;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    public static final String HOST = "cloud.homeproxy.example";
    public static final int TOKEN_EXPIRED = 600, BAD_LOGIN = 602, LOCKED = 605, NOT_ACTIVE = 607, NOT_FOUND = 23,
            WRONG_ACCOUNT = 33, EMAIL_TAKEN = 40, INSECURE = 608, CREATION_LOCKED = 609, PASSWORD_IS_EMAIL = 610,
            BAD_REQUEST = 20, BAD_CODE = 21, ALREADY_ACTIVE = 22, NOT_REGISTERED = 30, NO_VPN = 31;

    public static class Account {
        public final long id;
        public final String email, alias;
        public volatile String password;
        public volatile boolean active;
        public volatile int failedLogins;
        volatile String activationCode;

        Account(long id, String email, String password, String alias) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.alias = alias;
        }

        public boolean locked() {
            return failedLogins >= 3;
        }
    }

    public static class Server {
        public final long id;
        public final String uuid;
        public volatile Account owner;
        public volatile String name, localIP;
        /** The server counts as connected once its VPN archive was fetched to run on it. */
        public volatile boolean active;
        public volatile byte[] vpnArchive;

        Server(long id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }
    }

    /** The address the VPN gives the home server, and the proxies the VPN configs name. */
    public volatile String vpnIp = "127.0.0.4";
    public volatile String primaryProxyIp = "127.0.0.2", secondaryProxyIp = "127.0.0.3";
    public volatile int socksPort = 1080;
    public volatile long tokenLifetimeMillis = 30 * 60 * 1000;
    /** When set, VPN configs are not given yet (31), as while a server's VPN is still starting. */
    public volatile boolean configsWithheld;
    /** Accounts that may still be created before creation is locked (609). */
    public volatile int creationsLeft = 5;

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Server> servers = Collections.synchronizedMap(new LinkedHashMap<String, Server>());
    /** The mails the service sent, as "email: subject code". */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    /** Every call received, as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Every accepted proxy login, as "proxy address: username". */
    public final List<String> proxyLogins = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> packageFiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> packageLists = new ConcurrentHashMap<>();
    private final Map<String, SocksServer> proxies = new ConcurrentHashMap<>();
    private final Map<String, ServerSocket> proxySockets = new ConcurrentHashMap<>();
    private final List<HttpServer> listeners = new ArrayList<>();
    private long nextId = 1;

    /** Listens where HOST resolves: HTTPS on 443, HTTP on 80. */
    public CloudServer start() throws Exception {
        InetAddress address = InetAddress.getByName(HOST);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(HomeServer.selfSignedContext()));
        listeners.add(https);
        listeners.add(HttpServer.create(new InetSocketAddress(address, 80), 0));
        for (HttpServer server : listeners) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : listeners)
            server.stop(0);
        listeners.clear();
        for (String ip : new ArrayList<>(proxies.keySet()))
            stopProxy(ip);
    }

    /** A SOCKS5 proxy of the cloud on ip:socksPort. */
    public void startProxy(final String ip) throws IOException {
        final ServerSocket bound = new ServerSocket(socksPort, 50, InetAddress.getByName(ip));
        SocksServer proxy = new SocksServer(socksPort).setFactory(new ServerSocketFactory() {
            public ServerSocket createServerSocket(int port) {
                return bound;
            }

            public ServerSocket createServerSocket(int port, int backlog) {
                return bound;
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                return bound;
            }
        }).setAuthenticator(new UsernamePasswordAuthenticator(false) {
            public boolean validate(String username, String password) {
                boolean valid = proxyLoginValid(username, password);
                if (valid)
                    proxyLogins.add(ip + ": " + username);
                return valid;
            }
        });
        proxy.start();
        proxies.put(ip, proxy);
        proxySockets.put(ip, bound);
    }

    public void stopProxy(String ip) {
        SocksServer proxy = proxies.remove(ip);
        if (proxy != null)
            proxy.stop();
        try {
            ServerSocket bound = proxySockets.remove(ip);
            if (bound != null)
                bound.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized Account addAccount(String email, String password, boolean active) {
        long id = nextId++;
        Account account = new Account(id, email, password, "wh" + (1000 + id));
        account.active = active;
        accounts.put(email, account);
        return account;
    }

    public synchronized Server register(Account owner, String name, String uuid, String localIP) {
        Server server = servers.get(uuid);
        if (server == null) {
            server = new Server(nextId++, uuid);
            servers.put(uuid, server);
        }
        server.owner = owner;
        server.name = name;
        server.localIP = localIP;
        return server;
    }

    /** Makes the server's VPN config and the archive that runs it on the server. */
    public synchronized void createVpn(Server server) throws IOException {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("client.conf"));
            zip.write(("remote " + HOST + "\nifconfig " + vpnIp + "\nuuid " + server.uuid + "\nkey "
                    + UUID.randomUUID() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        server.vpnArchive = archive.toByteArray();
    }

    /** Makes every token given so far expire. */
    public void expireTokens() {
        for (Object[] token : tokens.values())
            token[1] = 0L;
    }

    /**
     * Publishes the resource packages of a resources version: a zip of the icons of each size
     * (those the home server's cells use), backgrounds, and a zip of sounds.
     */
    public void publishResources(String version, HomeServer home) throws IOException {
        List<String> names = new ArrayList<>();
        synchronized (home.panels) {
            for (HomeServer.Panel panel : home.panels)
                for (HomeServer.Cell cell : panel.cells)
                    for (String name : new String[]{cell.typeNumber + ".0.png", cell.typeNumber + ".1.png"})
                        if (!names.contains(name))
                            names.add(name);
        }
        List<String> files = new ArrayList<>();
        for (int size : HomeServer.ICON_SIZES) {
            Map<String, byte[]> icons = new LinkedHashMap<>();
            for (String name : names)
                icons.put(name, picture(size, size, name.endsWith(".1.png") ? Color.ORANGE : Color.GRAY, true));
            files.add(putPackage(version, String.format("icons/%03d.zip", size), zip(icons)));
        }
        for (String skin : new String[]{"night.1.720.1280.png", "night.1.1280.720.png"}) {
            String[] parts = skin.split("\\.");
            files.add(putPackage(version, "skins/" + skin, picture(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    new Color(0x30, 0x20, 0x40), false)));
        }
        Map<String, byte[]> sounds = new LinkedHashMap<>();
        sounds.put("sounds/chime.wav", wave());
        files.add(putPackage(version, "sounds/sounds.zip", zip(sounds)));
        packageLists.put(version, files);
    }

    private String putPackage(String version, String name, byte[] content) {
        packageFiles.put(version + "/" + name, content);
        return "http://" + HOST + "/packages/" + version + "/" + name;
    }

    synchronized boolean proxyLoginValid(String username, String password) {
        for (Account account : accounts.values()) {
            boolean owns = account.alias.equals(username);
            for (Server server : servers.values())
                owns |= server.owner == account && server.uuid.equals(username);
            if (owns)
                return account.active && !account.locked() && account.password.equals(password);
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = HomeServer.parse(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/api/vpn/getArchive")) {
                Account account = account(params);
                Server server = account == null ? null : ownServer(account, params);
                if (account == null)
                    send(exchange, TOKEN_EXPIRED, "text/plain", "token expired".getBytes(StandardCharsets.UTF_8));
                else if (server == null || server.vpnArchive == null)
                    send(exchange, 404, "text/plain", "no VPN".getBytes(StandardCharsets.UTF_8));
                else {
                    server.active = true;
                    send(exchange, 200, "application/zip", server.vpnArchive);
                }
            } else if (path.startsWith("/api/")) {
                send(exchange, 200, "application/json", api(path.substring(5), params, body).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/packages/") && packageFiles.containsKey(path.substring(10))) {
                send(exchange, 200, "application/octet-stream", packageFiles.get(path.substring(10)));
            } else if (path.startsWith("/_app/")) {
                send(exchange, 200, "text/html", ("<html><body><h1>Terms of use</h1><p>The cloud relays your home"
                        + " server's traffic for your account only.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject api(String call, Map<String, String> params, byte[] body) throws JSONException, IOException {
        switch (call) {
            case "authentication/generateToken": {
                Account account = accounts.get(String.valueOf(params.get("email")));
                if (account == null)
                    return reply(BAD_LOGIN, null);
                if (account.locked())
                    return reply(LOCKED, null);
                if (!account.password.equals(params.get("password"))) {
                    account.failedLogins++;
                    return reply(BAD_LOGIN, null);
                }
                if (!account.active)
                    return reply(NOT_ACTIVE, null);
                account.failedLogins = 0;
                String token = UUID.randomUUID().toString();
                tokens.put(token, new Object[]{account, System.currentTimeMillis() + tokenLifetimeMillis});
                return reply(0, new JSONObject().put("token", token));
            }
            case "account/addAccount": {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("account");
                String email = json.optString("email"), password = json.optString("password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return reply(BAD_REQUEST, null);
                if (creationsLeft <= 0)
                    return reply(CREATION_LOCKED, null);
                if (accounts.containsKey(email))
                    return reply(EMAIL_TAKEN, null);
                if (password.equalsIgnoreCase(email))
                    return reply(PASSWORD_IS_EMAIL, null);
                if (password.length() < 8 || !password.matches(".*\\d.*") || !password.matches(".*[A-Za-z].*"))
                    return reply(INSECURE, null);
                creationsLeft--;
                Account account = addAccount(email, password, false);
                account.activationCode = UUID.randomUUID().toString().substring(0, 8);
                mails.add(email + ": activation " + account.activationCode);
                return reply(0, null);
            }
            case "account/activateAccount":
                for (Account account : accounts.values()) {
                    if (!account.active && account.activationCode != null && account.activationCode.equals(params.get("activationCode"))) {
                        account.active = true;
                        return reply(0, null);
                    }
                }
                return reply(BAD_CODE, null);
            case "account/resendActivationEmail":
            case "account/resetPassword": {
                Account account = accounts.get(String.valueOf(params.get("email")));
                if (account == null)
                    return reply(NOT_FOUND, null);
                if (call.endsWith("resetPassword")) {
                    account.password = UUID.randomUUID().toString().substring(0, 10);
                    account.failedLogins = 0;
                    mails.add(account.email + ": new password " + account.password);
                } else if (account.active) {
                    return reply(ALREADY_ACTIVE, null);
                } else {
                    if (account.activationCode == null)
                        account.activationCode = UUID.randomUUID().toString().substring(0, 8);
                    mails.add(account.email + ": activation " + account.activationCode);
                }
                return reply(0, null);
            }
            case "server/isRegistered":
            case "server/isConnected": {
                Server server = servers.get(String.valueOf(params.get("uuid")));
                boolean value = server != null && (call.endsWith("isRegistered") || server.active);
                return reply(0, new JSONObject().put("value", value));
            }
            case "resources/getList": {
                JSONArray list = new JSONArray();
                for (String url : packageLists.getOrDefault(String.valueOf(params.get("version")), new ArrayList<String>()))
                    list.put(new JSONObject().put("value", url));
                return reply(0, list);
            }
        }
        // the calls below need a valid token
        Account account = account(params);
        if (account == null)
            return reply(TOKEN_EXPIRED, null);
        if (call.equals("account/getAccountByEmail")) {
            if (!account.email.equals(params.get("email")))
                return reply(NOT_FOUND, null);
            return reply(0, new JSONObject().put("id", account.id).put("email", account.email).put("password", "")
                    .put("active", account.active).put("isAdmin", false).put("language", 0).put("alias", account.alias));
        }
        if (!String.valueOf(account.id).equals(params.get("id")))
            return reply(WRONG_ACCOUNT, null);
        Server server = ownServer(account, params);
        switch (call) {
            case "server/register": {
                Server existing = servers.get(String.valueOf(params.get("uuid")));
                if (existing != null && existing.owner != account)
                    return reply(WRONG_ACCOUNT, null);
                if (params.get("uuid") == null || params.get("name") == null)
                    return reply(BAD_REQUEST, null);
                register(account, params.get("name"), params.get("uuid"), String.valueOf(params.get("localIP")));
                return reply(0, null);
            }
            case "server/getRegistered": {
                JSONArray list = new JSONArray();
                for (Server own : servers.values()) {
                    if (own.owner == account)
                        list.put(new JSONObject().put("id", own.id).put("name", own.name).put("uuid", own.uuid)
                                .put("localIP", own.localIP).put("vpnConnectionStatus", new JSONObject().put("isActive", own.active)));
                }
                return reply(0, list);
            }
            case "vpn/create":
                if (server == null)
                    return reply(NOT_REGISTERED, null);
                if (server.vpnArchive == null)
                    createVpn(server);
                return reply(0, null);
            case "vpn/getConfig":
                if (server == null)
                    return reply(NOT_REGISTERED, null);
                if (server.vpnArchive == null || configsWithheld)
                    return reply(NO_VPN, null);
                return reply(0, new JSONObject().put("id", server.id).put("vpnIp", vpnIp)
                        .put("primaryProxyServer", proxyServer(1, primaryProxyIp))
                        .put("secondaryProxyServer", proxyServer(2, secondaryProxyIp)));
            default:
                return reply(BAD_REQUEST, null);
        }
    }

    private JSONObject proxyServer(long id, String ip) throws JSONException {
        return new JSONObject().put("id", id).put("name", "proxy" + id).put("externalIp", ip).put("socksPort", socksPort);
    }

    /** The account of a valid token, or null. */
    private Account account(Map<String, String> params) {
        Object[] token = tokens.get(String.valueOf(params.get("token")));
        return token == null || (Long) token[1] < System.currentTimeMillis() ? null : (Account) token[0];
    }

    private Server ownServer(Account account, Map<String, String> params) {
        Server server = servers.get(String.valueOf(params.get("uuid")));
        return server != null && server.owner == account ? server : null;
    }

    private static JSONObject reply(int errorCode, Object data) throws JSONException {
        JSONObject response = new JSONObject().put("status", new JSONObject().put("errorCode", errorCode)
                .put("message", errorCode == 0 ? "OK" : "Error " + errorCode));
        if (data != null)
            response.put("data", new JSONObject().put(data instanceof JSONArray ? "array" : "object", data));
        return new JSONObject().put("response", response);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return out.toByteArray();
    }

    private static byte[] picture(int width, int height, Color colour, boolean round) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        if (round)
            g.fillRoundRect(width / 8, height / 8, width * 3 / 4, height * 3 / 4, width / 3, height / 3);
        else
            g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A short 8 kHz 8-bit mono tone, as a WAV file. */
    private static byte[] wave() {
        int samples = 2000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        int[] header = {36 + samples, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, samples};
        for (int i = 0; i < header.length; i++)
            for (int b = 0; b < 4; b++)
                out.write(header[i] >> (8 * b));
        for (int i = 0; i < samples; i++)
            out.write((int) (128 + 100 * Math.sin(i * 2 * Math.PI * 880 / 8000)));
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
