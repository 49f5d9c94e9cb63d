/*
 * Checks that Resources downloads skins and icons from the LAN address and reports through
 * DownloadListener, which this test class implements itself. download starts downloadAll and polls
 * until one of the listener callbacks sets outcome. Routes on the HomeServer shape the skin list
 * and inject failures. The marker test then checks shouldDownload against both the marker file and
 * the connection's version.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;

import eu.evlavan.homer.listener.DownloadListener;

import homeserver.HomeServer;
import host.Phone;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Resources' LAN download on a 320 x 470 screen: icons of the sizes up to 128 px, the background
 * best matching each orientation, and the cache marker that says a version is complete.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest implements DownloadListener {

    private final HomeServer server = new HomeServer();
    private Activity activity;
    private Resources resources;
    private Connection connection;
    /**
     * Volatile because the listener callbacks may run on the download thread while download polls
     * this field.
     */
    private volatile String outcome;

    @Before
    public void start() throws Exception {
        connection = new Connection();
        // Both addresses point at the local server, so the download has a LAN address to use.
        connection.lanAddress = connection.lastKnownIP = "127.0.0.1:" + server.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resources = new Resources(activity);
        resources.setDownloadListener(this);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachOrientationGetsTheSmallestBackgroundCoveringTheScreenElseTheLargest() {
        // Portrait needs 320 x 470; landscape (names width first) 470 x 320. Ratio 2 is not used.
        server.routes.put("/skins/", exchange -> answer(exchange, exchange.getRequestURI().getPath().endsWith("list.txt")
                ? "a.1.200.300.png\nb.1.480.800.png\nc.1.720.1280.png\nd.2.320.470.png\ne.1.400.240.png\nf.1.460.300.png" : "png"));
        // Portrait takes b, the smallest file covering 320 x 470: a is too small and c is larger.
        // Neither landscape file, e or f, covers 470 x 320, so the larger one, f, is taken.
        // Together with list.txt that makes three skin requests.
        download();

        assertEquals("complete", outcome);
        assertEquals(1, server.count("/skins/b.1.480.800.png"));
        assertEquals(1, server.count("/skins/f.1.460.300.png"));
        assertEquals(3, server.count("/skins/"));
        assertEquals(1, server.count("/icons/120/list.txt"));
        // Icon lists are fetched only for sizes up to 128, so the 120 list is read once and no 160
        // path is requested.
        assertEquals(0, server.count("/icons/160/"));
    }

    @Test
    public void theMarkerIsWrittenOnlyWhenAllIsDownloadedAndTheVersionIsTheSame() {
        connection.homerVersion = "3.2.1";
        assertTrue(resources.shouldDownload(connection, "3.2.1"));
        server.routes.put("/icons/060/2.0.png", exchange -> {
            // A 404 for one icon fails the whole download, so no marker is written.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        download();
        assertEquals("failed", outcome);
        assertTrue(resources.shouldDownload(connection, "3.2.1"));

        server.routes.clear();
        download();
        assertEquals("complete", outcome);
        // The marker goes in a folder named after the version with its dots removed.
        assertTrue(new File(activity.getFilesDir(), "321/cacheExists.cache").exists());
        assertFalse(resources.shouldDownload(connection, "3.2.1"));
        // A different requested version, or a connection reporting another version, still needs a
        // download.
        assertTrue(resources.shouldDownload(connection, "3.3.0"));
        connection.homerVersion = "3.1.0";
        assertTrue(resources.shouldDownload(connection, "3.2.1"));
    }

    private void download() {
        outcome = null;
        resources.downloadAll(connection, "3.2.1");
        // Polls at most 600 times at 100 ms each, about a minute, and leaves outcome null if
        // neither callback came.
        for (int i = 0; i < 600 && outcome == null; i++)
            Phone.settle(100);
    }

    private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent with the UTF-8 body so the client reads a complete answer.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void onDownloadProgress(int current, int max) {
    }

    @Override
    public void onDownloadFailed() {
        outcome = "failed";
    }

    @Override
    public void onDownloadComplete() {
        outcome = "complete";
    }
}
