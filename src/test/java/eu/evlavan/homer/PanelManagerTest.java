/*
 * Drives PanelManager directly under Robolectric, using an anonymous RestClient subclass that only
 * appends a short text to sent for each panel list, status, config or event request, so tests
 * assert on what would go out. Server answers are fed in by calling restOperationResult with the
 * code for the kind of answer (1 for the panel list, 4 for a config, 8 for a status, as
 * loadHeating uses them). Timed polling is driven by advancing the main looper's clock with idle.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import eu.evlavan.homer.listener.RestClientListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * PanelManager's rules: polling times, favourites, the one-time scaling of temperature limits, and
 * holding a cell while the phone tilts. The REST client records what would be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelManagerTest {

    /**
     * Each request the overridden client methods receive, in order; tests clear it after set-up so
     * only the requests under test are counted.
     */
    private final List<String> sent = new ArrayList<>();
    private RestClient restClient;
    private ConnectionManager connectionManager;
    private PanelManager panelManager;

    @Before
    public void create() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        restClient = new RestClient(activity) {
            @Override
            public void allPanels(RestClientListener listener) {
                sent.add("panels");
            }

            @Override
            public void panelStatus(RestClientListener listener, String panelId) {
                sent.add("status " + panelId);
            }

            @Override
            public void panelConfig(RestClientListener listener, String panelId) {
                sent.add("config " + panelId);
            }

            @Override
            public void postEvent(RestClientListener listener, String cellId, String panelId, String value, String type, boolean enqueue) {
                sent.add(cellId + "=" + value);
            }
        };
        connectionManager = new ConnectionManager(activity);
        panelManager = new PanelManager(activity, restClient, connectionManager);
        panelManager.setResources(new Resources(activity));
    }

    @After
    public void stopWorker() {
        // Runs after every test so operations the client still holds are cancelled before the next
        // test builds its own client.
        restClient.cancelAllOperations();
    }

    @Test
    public void pollsFastForThirtySecondsThenSlowlyUnlessSlowRefreshIsDisabled() throws Exception {
        panelManager.restOperationResult(1, new JSONArray().put(panel("P1", "Living room")));
        panelManager.setCurrentPanel(panelManager.findByPanelId("P1"));
        panelManager.setRefreshTime(1000);
        panelManager.setFastRefreshMode(true);
        // Clearing here leaves only polls in the count: with a 1000 ms refresh, polls at 0, 1000,
        // ... 29000 ms make 30 within 29.5 s, and the next 20 s of slower polling add just two.
        sent.clear();
        panelManager.resume();

        idle(29500);
        assertEquals(30, sent.size());
        idle(20000);
        assertEquals(32, sent.size());

        // A touch makes polling fast again from the next poll; without slow refresh it stays fast.
        panelManager.setSlowRefreshDisabled(true);
        panelManager.setFastRefreshMode(false);
        idle(40000);
        // 40 more requests in 40 s means a poll every 1000 ms again.
        assertEquals(32 + 40, sent.size());
    }

    @Test
    public void aFailedPanelListIsAskedForAgainAtTheNextPollAndThenLoads() throws Exception {
        panelManager.setRefreshTime(1000);
        panelManager.resume();
        panelManager.loadPanels();
        // The failure is reported for a panel list operation (code 1, api/allpanels), and so far
        // only the first request has gone out.
        panelManager.restOperationFailed(new RestOperation(panelManager, null, 1, "api/allpanels"));
        assertEquals(Arrays.asList("panels"), sent);

        // Within 10 s of looper time the next poll asks for the panel list again, and feeding its
        // answer then fills the panel names.
        idle(10000);
        assertEquals(Arrays.asList("panels", "panels"), sent);
        panelManager.restOperationResult(1, new JSONArray().put(panel("P1", "Living room")));
        assertArrayEquals(new String[]{"Living room"}, panelManager.getPanelsNames());
    }

    @Test
    public void favouritesKeepTheTitleOrderAndMapToTheirIndexAmongAllPanels() throws Exception {
        Connection connection = new Connection();
        connection.addFav("P4");
        connection.addFav("P2");
        connectionManager.connect(connection);
        panelManager.restOperationResult(1, new JSONArray().put(panel("P4", "Den")).put(panel("P1", "Attic"))
                .put(panel("P3", "Cellar")).put(panel("P2", "Bath")));

        // Favourites are P4 and P2, listed by title as Bath, Den. Among all four panels by title
        // (Attic 0, Bath 1, Cellar 2, Den 3), Bath is index 1 and Den 3; an index past the last
        // favourite maps to 4, the count of all panels.
        panelManager.setWorkingWithFavorites(true);
        assertArrayEquals(new String[]{"Bath", "Den"}, panelManager.getPanelsNames());
        assertEquals(1, panelManager.getGlobalIndexOfFavPanel(0));
        assertEquals(3, panelManager.getGlobalIndexOfFavPanel(1));
        assertEquals(4, panelManager.getGlobalIndexOfFavPanel(2));
    }

    @Test
    public void temperatureLimitsAreScaledOnceAfterTheFirstStatus() throws Exception {
        // The limits arrive as hex strings from the config; after the status they are held in
        // degrees.
        Cell heating = loadHeating();

        assertEquals(10.0, heating.valMin, 0.001);
        assertEquals(30.0, heating.valMax, 0.001);
        assertEquals(0.5, heating.valStep, 0.001);
    }

    @Test
    public void aHeldCellMovesAStepPerAngleStepWithinItsLimitsOnLanOnly() throws Exception {
        Cell heating = loadHeating();
        connectionManager.setAddressType(1);
        sent.clear();

        // 10-30 in steps of 0.5: 40 steps over 80 degrees, 2 degrees each; part steps carry over.
        panelManager.onAcceleration(1, 1);
        // The hold starts from the angle whose cosine was last reported, 0 degrees here, and posts
        // only while connectionManager has address type 1.
        panelManager.holdCurrentCell(heating);
        // 1.5 degrees is under one 2 degree step, so nothing is posted; 3.9 and 6.1 each cross a
        // step boundary and post once. With the second argument negative the value moves down: 90
        // and 95 degrees together post once, the cell's Minimum 0xA064, below which it does not
        // go.
        panelManager.onAcceleration(cos(1.5), 1);
        panelManager.onAcceleration(cos(3.9), 1);
        panelManager.onAcceleration(cos(6.1), 1);
        panelManager.onAcceleration(cos(90), -1);
        panelManager.onAcceleration(cos(95), -1);
        panelManager.stopHoldingCell();
        assertEquals(Arrays.asList("C12=0xa0d7", "C12=0xa0e1", "C12=0xa064"), sent);

        // With address type 2 a 30 degree tilt, fifteen steps, posts nothing, so sent stays at
        // three.
        connectionManager.setAddressType(2);
        panelManager.holdCurrentCell(heating);
        panelManager.onAcceleration(cos(30), 1);
        panelManager.stopHoldingCell();
        assertEquals(3, sent.size());
    }

    /** Heating (plus/minus, 10-30 by 0.5 degrees as the server sends them) after two statuses. */
    private Cell loadHeating() throws Exception {
        panelManager.restOperationResult(1, new JSONArray().put(panel("P1", "Living room")));
        panelManager.setCurrentPanel(panelManager.findByPanelId("P1"));
        JSONObject cell = new JSONObject().put("ObjectId", "C12").put("TypeNumber", "2").put("Preset", 3).put("Style", 1)
                .put("CellIndex", 0).put("CellColumn", 0).put("CellRow", 0)
                .put("Minimum", "0xA064").put("Maximum", "0xA12C").put("Step", "0xA005");
        panelManager.restOperationResult(4, "P1", new JSONObject().put("RowCount", 1).put("ColumnCount", 1)
                .put("Cells", new JSONArray().put(cell)));
        JSONArray status = new JSONArray().put(new JSONObject().put("VeObjectId", "C12").put("IconIndex", "0")
                .put("DisplayValue", "0xA0D2").put("DisplayValueString", "21.0").put("DisplayType", "40960"));
        // The same status twice: the first brings the one-time scaling of the limits, the second
        // must leave them as they are.
        panelManager.restOperationResult(8, "P1", status);
        panelManager.restOperationResult(8, "P1", status);
        return panelManager.findCellById("C12", panelManager.getCurrentPanel());
    }

    private static JSONObject panel(String id, String title) throws Exception {
        return new JSONObject().put("ObjectId", id).put("DescriptionText", title);
    }

    /**
     * onAcceleration takes the cosine of the tilt angle, so 0 degrees gives 1 and 90 degrees about
     * 0.
     */
    private static float cos(double degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // time, which is how the manager's timed polls fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
