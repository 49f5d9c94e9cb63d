/*
 * Stand-in for an IP camera (a device): a small HTTP server on 127.0.0.1 that streams MJPEG
 * (multipart/x-mixed-replace, each part a JPEG it draws, with Content-Type and Content-Length),
 * serves a still JPEG snapshot, answers the PTZ command paths (left, right, up, down, stop, pan,
 * patrol), records them and turns its view, and asks for Basic credentials when user is set (401
 * without them). The picture shows where the camera points: a sun that moves with pan, a horizon
 * that moves with tilt, and a bar that grows with each frame.
 * listIn() lists it in the home server stand-in's api/camconf and adds the server's relay of
 * /cam/NAME/PATH and /NAME/COMMAND to it (the proxied mode reaches the camera so).
 */
package camera;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import homeserver.HomeServer;

import org.json.JSONException;
import org.json.JSONObject;

public class IpCamera {

    public static final String STREAM = "/video.mjpg", STILL = "/snapshot.jpg";
    public static final String[] COMMANDS = {"/left", "/right", "/up", "/down", "/stop", "/pan", "/patrol"};
    private static final String BOUNDARY = "frame";

    /** When set, every path asks for these Basic credentials. */
    public volatile String user, password;
    /** The command paths received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Every request line's path, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Where it points (degrees) and how it moves by itself: "", "pan" or "patrol". */
    public volatile int pan, tilt;
    public volatile String mode = "";
    public volatile int frames;

    private ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    /** Starts on 127.0.0.1 at port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "ip-camera");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** The address camconf gives as "ip": scheme, host and port. */
    public String address() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Closes the server and every open connection: streams die. */
    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket client : clients)
                close(client);
        }
    }

    /** The camconf entry of this camera; motion false leaves only the still path. */
    public JSONObject conf(String objectId, String name, boolean motion) throws JSONException {
        return new JSONObject().put("objectId", objectId).put("name", name).put("ip", address())
                .put("pathToMotionImg", motion ? STREAM : "").put("pathToStillImg", STILL)
                .put("turnLeft", "/left").put("turnRight", "/right").put("turnUp", "/up").put("turnDown", "/down")
                .put("Stop", "/stop").put("StopAfterMotion", "1").put("PanMode", "/pan").put("PatrolMode", "/patrol");
    }

    /**
     * Lists the camera in the server's camconf and lets the server relay /cam/NAME/PATH (the
     * picture) and /NAME/COMMAND (a move) to it, as the server does at its VPN address.
     */
    public void listIn(HomeServer homeServer, JSONObject conf) throws JSONException {
        homeServer.cameras.put(conf);
        String name = conf.getString("name");
        homeServer.routes.put("/cam/" + name + "/", exchange -> relay(exchange, exchange.getRequestURI().getRawPath().substring(("/cam/" + name).length())));
        homeServer.routes.put("/" + name + "/", exchange -> relay(exchange, exchange.getRequestURI().getRawPath().substring(name.length() + 1)));
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread serve = new Thread(() -> serve(client), "ip-camera-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers requests on one connection (kept open between commands) until it closes. */
    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty())
                    continue;
                String authorization = null;
                String header;
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    int at = header.toLowerCase(Locale.ROOT).indexOf("authorization:");
                    if (at >= 0)
                        authorization = header.substring(at + 14).trim();
                }
                String[] parts = line.split(" ");
                String path = parts.length > 1 ? parts[1] : "/";
                requests.add(path);
                if (user != null && !("Basic " + Base64.getEncoder().encodeToString((user + ":" + password)
                        .getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
                    write(out, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                            + "Content-Type: text/plain\r\nContent-Length: 13\r\n\r\nUnauthorized\n");
                } else if (path.equals(STREAM)) {
                    stream(out);
                    return;
                } else if (path.equals(STILL)) {
                    byte[] jpeg = picture();
                    write(out, "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n");
                    out.write(jpeg);
                    out.flush();
                } else if (command(path)) {
                    write(out, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nok\n");
                } else {
                    write(out, "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\nnot found\n");
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
            close(client);
        }
    }

    private boolean command(String path) {
        switch (path) {
            case "/left": pan -= 10; break;
            case "/right": pan += 10; break;
            case "/up": tilt += 10; break;
            case "/down": tilt -= 10; break;
            case "/stop": mode = ""; break;
            case "/pan": mode = "pan"; break;
            case "/patrol": mode = "patrol"; break;
            default: return false;
        }
        commands.add(path);
        return true;
    }

    /** Parts of one JPEG each, five a second, until the connection closes. */
    private void stream(OutputStream out) throws IOException {
        write(out, "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n");
        while (true) {
            byte[] jpeg = picture();
            write(out, "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n");
            out.write(jpeg);
            write(out, "\r\n");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The view, moved on by the pan or patrol mode at each frame. */
    private synchronized byte[] picture() throws IOException {
        int frame = frames++;
        if (mode.equals("pan"))
            pan += 2;
        else if (mode.equals("patrol") && frame % 10 == 0)
            pan = pan >= 60 ? -60 : pan + 30;
        int width = 320, height = 240;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int horizon = Math.max(0, Math.min(height, height / 2 + tilt * 2));
        g.setColor(new Color(0x4a, 0x90, 0xd9));
        g.fillRect(0, 0, width, horizon);
        g.setColor(new Color(0x3c, 0x8d, 0x2f));
        g.fillRect(0, horizon, width, height - horizon);
        g.setColor(new Color(0xf5, 0xd0, 0x33));
        g.fillOval(Math.floorMod(width / 2 - pan * 3 - 20, width + 40) - 40, horizon - 70, 40, 40);
        g.setColor(Color.WHITE);
        g.fillRect(0, height - 8, (frame * 8) % width + 8, 8);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * The home server's relay: the request goes to the camera with its credentials, and the
     * answer comes back, a picture with its length, the stream chunked as it arrives.
     */
    private void relay(HttpExchange exchange, String path) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try (Socket camera = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            OutputStream toCamera = camera.getOutputStream();
            write(toCamera, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "\r\n");
            InputStream fromCamera = camera.getInputStream();
            String status = readLine(fromCamera);
            int code = Integer.parseInt(status.split(" ")[1]);
            long length = 0;
            String header;
            while ((header = readLine(fromCamera)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                String name = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length"))
                    length = Long.parseLong(value);
                else if (!name.equalsIgnoreCase("Connection"))
                    exchange.getResponseHeaders().add(name, value);
            }
            exchange.sendResponseHeaders(code, length == 0 ? (path.equals(STREAM) && code == 200 ? 0 : -1) : length);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[8192];
                long left = length == 0 ? Long.MAX_VALUE : length;
                int count;
                while (left > 0 && (count = fromCamera.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, count);
                    out.flush();
                    left -= count;
                }
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
