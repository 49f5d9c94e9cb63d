/*
 * Tests RestClient against a local HomeServer through a connection stored and connected in setup,
 * with one listener that writes each answer into heard as text. allPanels clears heard, calls the
 * client and returns the first recorded entry. Each test therefore compares a short string such as
 * "result 3" or "failed", then checks the ConnectionManager status or an observer. Server flags
 * and routes make the server answer with a project change, a password rejection, or HTML instead
 * of JSON.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import eu.evlavan.homer.listener.ConnectionStatusListener;
import eu.evlavan.homer.listener.ProjectVersionObserver;
import eu.evlavan.homer.listener.RestClientListener;
import homeserver.HomeServer;
import host.Phone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * RestClient's reading of the server's answers: OK, 2001, 2004 and malformed JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private final HomeServer server = new HomeServer();
    /**
     * Answers in arrival order; the listener only appends and the tests only read.
     */
    private final List<String> heard = new ArrayList<>();
    private ConnectionManager connectionManager;
    private RestClient restClient;

    private final RestClientListener listener = new RestClientListener() {
        public void systemStatusResult(HomerInfo info) {
            heard.add("status " + info.getName());
        }

        public void restOperationResult(int operation, Object... data) {
            // The first data item is taken as the JSON array of panels, and only its length is
            // recorded.
            heard.add("result " + ((JSONArray) data[0]).length());
        }

        public void restOperationFailed(RestOperation operation) {
            heard.add("failed");
        }
    };

    @Before
    public void connect() throws Exception {
        Phone.wifi("HomeWiFi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        connectionManager = new ConnectionManager(activity);
        restClient = new RestClient(activity);
        restClient.setConnectionManager(connectionManager);
        Connection connection = ConnectionJobsTest.store("Villa", "127.0.0.1:" + server.start(0), "secret", server.uuid);
        // reload lets this manager see the connection that store has just written, before
        // connecting to it.
        connectionManager.reload();
        connectionManager.connect(connectionManager.getConnection(connection.id));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String allPanels() {
        heard.clear();
        restClient.allPanels(listener);
        // Waits up to 10 seconds for any answer and fails the test if none came.
        assertTrue(Phone.await(() -> !heard.isEmpty(), 10000));
        return heard.get(0);
    }

    @Test
    public void anOkAnswerReachesTheListenerAndConnects() {
        // The server answers with three panels, so the array length is 3.
        assertEquals("result 3", allPanels());
        assertEquals(ConnectionStatus.CONNECTED, connectionManager.getStatus());
        restClient.systemStatus(listener, connectionManager.getCurrentConnection());
        // The status answer is the second entry in heard, after the panel result.
        Phone.await(() -> heard.size() > 1, 10000);
        assertEquals("status Villa", heard.get(1));
    }

    @Test
    public void aRejectedPasswordSetsTheAuthorizationStatus() {
        List<Integer> statuses = new ArrayList<>();
        connectionManager.setConnectionListener(new ConnectionStatusListener() {
            public void onStatusChanged(int status, int lastStatus) {
                statuses.add(status);
            }

            public void onAddressTypeChanged(int addressType, int lastAddressType) {
            }
        });
        // Changing the current connection's password makes the server reject the next request.
        connectionManager.getCurrentConnection().password = "wrong";
        assertEquals("failed", allPanels());
        assertTrue(statuses.contains(ConnectionStatus.AUTHORIZATION_FAILED));
    }

    @Test
    public void aChangedProjectTellsTheObserver() {
        int[] changes = {0};
        restClient.setProjectVersionObserver(new ProjectVersionObserver() {
            public void projectVersionChanged() {
                changes[0]++;
            }
        });
        server.answerProjectChanged = true;
        // A project-changed answer counts as a failed operation and notifies the observer once.
        assertEquals("failed", allPanels());
        assertEquals(1, changes[0]);

        // The client is told the server's current version, then the server's version is bumped, so
        // the next answer differs and notifies the observer a second time.
        restClient.setProjectVersion(server.projectVersion);
        server.projectVersion++;
        allPanels();
        assertEquals(2, changes[0]);
    }

    @Test
    public void anEventReachesACellWhoseIdHasASpace() {
        HomeServer.Cell hall = new HomeServer.Cell("Hall light", "1", 1, 0, "Hall light", 1, 0, "0x2000", "0x2001", "0x2001", HomeServer.HT_BIT);
        server.panels.get(2).cells.add(hall);
        // The cell's object id contains a space, yet the event still has to reach it, setting its
        // value to HT_BIT OR 1.
        restClient.postEvent(null, hall.objectId, "P3", "0x4001", "HEX", false);
        assertTrue(Phone.await(() -> hall.value == (HomeServer.HT_BIT | 1), 10000));
    }

    @Test
    public void malformedJsonIsAFailure() {
        server.routes.put("/api/allpanels", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Answers 200 with HTML, so the client gets a success code but a body that is not
            // JSON.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        assertEquals("failed", allPanels());
        // An unparsable body marks the connection as FAILED rather than AUTHORIZATION_FAILED.
        assertEquals(ConnectionStatus.FAILED, connectionManager.getStatus());
    }
}
