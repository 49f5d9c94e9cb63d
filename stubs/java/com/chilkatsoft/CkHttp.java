/*
 * Stand-in for Chilkat's CkHttp, which no registry serves (its native library "chilkathttp" is an
 * empty one built from stubs/native). UnlockComponent is a licence check: it always refuses. The
 * rest does the work its callers use: put_Socks* set the SOCKS5 proxy (username/password login),
 * quickGetStr and QuickGetObj make a GET through it, over http or https (the server's certificate
 * is not checked), and lastErrorText tells why one failed.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CkHttp {

    private static final int TIMEOUT = 10000;

    private String socksHostname = "";
    private int socksPort;
    private String socksUsername = "";
    private String socksPassword = "";
    /**
     * Defaults to 5 here, while Chilkat's own CkHttp starts at 0, meaning no SOCKS proxy, so in
     * this stub every GET goes through a proxy even when the caller never sets one.
     */
    private int socksVersion = 5;
    private String lastErrorText = "";

    public boolean UnlockComponent(String unlockCode) {
        lastErrorText = "Component is not unlocked: no licence";
        return false;
    }

    public void put_SocksHostname(String hostname) { socksHostname = hostname; }
    public void put_SocksPort(int port) { socksPort = port; }
    public void put_SocksUsername(String username) { socksUsername = username; }
    public void put_SocksPassword(String password) { socksPassword = password; }
    public void put_SocksVersion(int version) { socksVersion = version; }

    public String lastErrorText() {
        return lastErrorText;
    }

    /**
     * The body of a GET through the SOCKS proxy, or null on failure.
     */
    public String quickGetStr(String url) {
        CkHttpResponse response = QuickGetObj(url);
        return response == null || response.get_StatusCode() >= 400 ? null : response.bodyStr();
    }

    /**
     * A GET through the SOCKS proxy, or null on failure (see lastErrorText).
     */
    public CkHttpResponse QuickGetObj(String url) {
        URI uri = URI.create(url);
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : https ? 443 : 80;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null)
            path += "?" + uri.getRawQuery();
        try (Socket proxy = new Socket()) {
            // Chilkat's CkHttp also accepts SOCKS4; this stub fails for any version but 5 and
            // records the reason in lastErrorText.
            if (socksVersion != 5)
                throw new IOException("Only SOCKS5 is supported");
            proxy.connect(new InetSocketAddress(socksHostname, socksPort), TIMEOUT);
            proxy.setSoTimeout(TIMEOUT);
            connect(proxy, uri.getHost(), port);
            Socket socket = proxy;
            if (https) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new TrustAll()}, null);
                SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(proxy, uri.getHost(), port, true);
                ssl.startHandshake();
                socket = ssl;
            }
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            CkHttpResponse response = read(socket.getInputStream());
            lastErrorText = "";
            return response;
        } catch (Exception e) {
            lastErrorText = "GET " + url + " through SOCKS5 proxy " + socksHostname + ":" + socksPort + " failed: " + e;
            return null;
        }
    }

    /** SOCKS5 (RFC 1928) with username/password login (RFC 1929), then CONNECT to host:port. */
    private void connect(Socket proxy, String host, int port) throws IOException {
        DataInputStream in = new DataInputStream(proxy.getInputStream());
        OutputStream out = proxy.getOutputStream();
        // Only the username/password method is offered, even when the username is empty; Chilkat's
        // CkHttp can use a SOCKS5 proxy without a login, and such a proxy makes this stub fail
        // here.
        out.write(new byte[]{5, 1, 2});
        out.flush();
        if (in.readByte() != 5 || in.readByte() != 2)
            throw new IOException("The proxy refused username/password authentication");
        byte[] user = socksUsername.getBytes(StandardCharsets.UTF_8);
        byte[] password = socksPassword.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        login.write(1);
        login.write(user.length);
        login.write(user);
        login.write(password.length);
        login.write(password);
        out.write(login.toByteArray());
        out.flush();
        in.readByte();
        if (in.readByte() != 0)
            throw new IOException("The proxy rejected the login");
        byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[]{5, 1, 0, 3, (byte) name.length});
        request.write(name);
        request.write(port >> 8);
        request.write(port);
        out.write(request.toByteArray());
        out.flush();
        in.readByte();
        int reply = in.readByte();
        in.readByte();
        int type = in.readByte();
        in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
        if (reply != 0)
            throw new IOException("The proxy could not connect to " + host + ":" + port + " (reply " + reply + ")");
    }

    /** Status line, headers, and the body (Content-Length, chunked, or up to the close). */
    private static CkHttpResponse read(InputStream in) throws IOException {
        String status = line(in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
            throw new IOException("Not an HTTP response: " + status);
        int length = -1;
        boolean chunked = false;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            String lower = header.toLowerCase();
            if (lower.startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
            else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked"))
                chunked = true;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (chunked) {
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                line(in);
            }
        } else {
            body.write(length >= 0 ? in.readNBytes(length) : in.readAllBytes());
        }
        return new CkHttpResponse(Integer.parseInt(parts[1]), body.toByteArray());
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                throw new IOException("The connection closed early");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    private static class TrustAll implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
