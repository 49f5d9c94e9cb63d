/*
 * Plugs a JSSE SSLContext into Apache HttpClient's SSLSocketFactory. The constructor still hands
 * the KeyStore to the superclass, then builds its own context with the trust manager defined
 * inline. Both createSocket overrides draw sockets from that context's factory instead of the
 * superclass's. The chosen protocol and trust decisions therefore apply to fresh sockets and to
 * TLS layered over already connected ones.
 */
package eu.evlavan.homer;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Accepts the home server's self-signed certificate. The safe mode speaks TLS 1.2 only; the other
 * one takes whatever TLS version the platform offers.
 */
@SuppressWarnings("deprecation")
public class MySSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;

    public MySSLSocketFactory(KeyStore trustStore, boolean safeMode) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(trustStore);
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // safeMode true asks for "TLSv1.2", false for the generic "TLS"; a platform lacking the
        // name throws NoSuchAlgorithmException out of the constructor.
        sslContext = SSLContext.getInstance(safeMode ? "TLSv1.2" : "TLS");
        // No key managers are given, so no client certificate is offered; a null SecureRandom
        // takes the platform default.
        sslContext.init(null, new TrustManager[]{trustAll}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // autoClose true makes closing the TLS socket also close the wrapped one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
