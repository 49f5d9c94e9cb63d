/*
 * Runs PanelsActivity under Robolectric against two local HomeServer instances, server for the
 * Villa connection and other for Cottage, checking requests by counting them on the servers and
 * drawing by reading pixels of the shadowed surface. Each test stores connections through
 * ConnectionManager, opens the activity with the connection's id in the connectionId extra and
 * waits with waitFor until the shown panel is polled. Touches are MotionEvents sent to the panels
 * view at cell centres computed the way cells are laid out. Settings and handlers a test changes
 * are undone by the restore actions, which close runs after the activity is destroyed and both
 * servers stopped.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;

import homeserver.HomeServer;
import host.Phone;
import host.ShadowPictureSurfaceView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The panels jobs (6-12, 14, 19, 23) run as a user runs them: PanelsActivity started the way
 * Android starts it on a stored connection to the home server's stand-in, touches on the panels'
 * surface, menu items and the status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsJobsTest {

    /**
     * Villa's server; the two-argument store uses it for the name Villa and other for any other
     * name.
     */
    private final HomeServer server = new HomeServer();
    private final HomeServer other = new HomeServer();
    private String address;
    private String otherAddress;
    private ActivityController<PanelsActivity> controller;
    private PanelsActivity activity;
    private ServerSocket dns;
    /**
     * Undo actions added by setting and by tests that replace global state; close runs them in the
     * order added.
     */
    private final List<Runnable> restore = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        address = "127.0.0.1:" + server.start(0);
        other.uuid = "9d1e7c44-2b1a-4c55-8e0f-6a7b8c9d0e1f";
        other.serverName = "Cottage";
        otherAddress = "127.0.0.1:" + other.start(0);
        // The phone is on a Wi-Fi network named HomeWiFi; tests pass null to Phone.wifi to take it
        // off Wi-Fi.
        Phone.wifi("HomeWiFi");
        // Labels must be shown for cellCentre, which leaves 16 px under each icon for them.
        Settings.getInstance(RuntimeEnvironment.getApplication()).setLabelsAreHidden(false);
    }

    @After
    public void close() throws Exception {
        // Null when a test closed the activity itself or never opened it.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
        other.stop();
        if (dns != null)
            dns.close();
        restore.forEach(Runnable::run);
    }

    /**
     * Villa opens on Garden, the first panel by title, laid out in 2 columns and 1 row; the
     * configs of P1 and P3 are each fetched once at start.
     */
    @Test
    public void panelsLoadDrawPollAndChangePages() {
        Connection villa = store("Villa", address);
        open(villa);
        assertTrue(server.count("/api/panelconfig?id=P1") == 1 && server.count("/api/panelconfig?id=P3") == 1);

        // Garden is first by title: the skin's background, the header in the connection's colour,
        // an icon and the first of three page dots lit.
        Bitmap frame = ((ShadowPictureSurfaceView) Shadow.extract(panelsView())).getFrame();
        int height = frame.getHeight();
        assertEquals(Color.rgb(0x24, 0x33, 0x4a), frame.getPixel(5, height - 60));
        assertEquals(ConnectionColor.Colors[villa.color], frame.getPixel(5, 3));
        float[] lamp = cellCentre(2, 1, 0, 0);
        assertNotEquals(frame.getPixel(5, height - 60), frame.getPixel((int) lamp[0], (int) lamp[1]));
        // x 130 is the lit first page dot and x 160 the next one, both 30 px above the bottom
        // edge.
        assertEquals(0xFFBBBBBB, frame.getPixel(130, height - 30));
        assertEquals(0xFF666666, frame.getPixel(160, height - 30));

        // The page control, a swipe and the panel list each change the polled panel.
        tap(panelsView().getWidth() * 0.7f, height - 10);
        waitFor(() -> server.count("/api/panelstatus?id=P3") > 0);
        swipe(panelsView(), 250, 30, height / 2f);
        waitFor(() -> server.count("/api/panelstatus?id=P1") > 0);
        shadowOf(activity).clickMenuItem(R.id.menuPanelList);
        // Garden's count before the pick, so the wait needs a new status request for P2 after item
        // 0 is chosen.
        int garden = server.count("/api/panelstatus?id=P2");
        Phone.tapItem(0);
        waitFor(() -> server.count("/api/panelstatus?id=P2") > garden);

        // Opened again, panels and configs come from the cache of this server and project version.
        closeActivity();
        open(villa);
        // Still one panel list and three configs in all: the second start made no such requests.
        assertEquals(1, server.count("/api/allpanels"));
        assertEquals(3, server.count("/api/panelconfig"));
    }

    @Test
    public void aTapPostsAClickOrADialogValue() {
        // Vibration is on for this test only; restore puts the old value back.
        setting("vibrating", true);
        Connection villa = store("Villa", address);
        // lastPanelID, stored through update, makes the activity open on P1, whose cells sit in 3
        // columns and 2 rows.
        villa.lastPanelID = "P1";
        new ConnectionManager(RuntimeEnvironment.getApplication()).update(villa);
        open(villa);

        float[] light = cellCentre(3, 2, 0, 0);
        tap(light[0], light[1]);
        waitFor(() -> server.cell("C11").value == (HomeServer.HT_BIT | 1));
        // The tap vibrated for 200 ms.
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Plus/minus: a press is posted at once on LAN.
        float[] heating = cellCentre(3, 2, 1, 0);
        tap(heating[0], heating[1]);
        Phone.dialog().findViewById(R.id.buttonPlus).performClick();
        waitFor(() -> server.cell("C12").value == (HomeServer.HT_TEMP | 215));
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // Slider: the value snaps to the step (10 %).
        float[] dimmer = cellCentre(3, 2, 2, 0);
        tap(dimmer[0], dimmer[1]);
        ((SeekBar) Phone.dialog().findViewById(R.id.seekBar)).setProgress(783);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.cell("C13").value == (HomeServer.HT_PROC | 80));

        // Yes/no.
        float[] blinds = cellCentre(3, 2, 0, 1);
        tap(blinds[0], blinds[1]);
        Phone.dialog().findViewById(R.id.buttonNo).performClick();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> server.cell("C14").value == HomeServer.HT_BIT);

        // A post answered by an error leaves the cell dimmed, until about 4 s later a status clears it.
        server.routes.put("/api/xevent", exchange -> {
            server.routes.remove("/api/xevent");
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        tap(light[0], light[1]);
        Cell lamp = panelManager().findCellById("C11", panelManager().getCurrentPanel());
        // Right after the tap the cell is marked as posting; once that clears, its value is still
        // the one from before the failed toggle.
        assertTrue(lamp.isPosting());
        waitFor(() -> !lamp.isPosting());
        assertEquals(HomeServer.HT_BIT | 1, lamp.displayValue);

        // With the server gone the connection fails, and a tap says so.
        server.stop();
        // Waits for the connection status bar to turn pure red, which marks a failed connection.
        waitFor(() -> statusColour() == Color.rgb(255, 0, 0));
        tap(light[0], light[1]);
        assertEquals(activity.getString(R.string.toastNotConnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingACellAndTiltingThePhoneMovesItsValue() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer with the shadowed SensorManager so the activity has one to
        // listen to.
        shadowOf(sensors).addSensor(accelerometer);
        Connection villa = store("Villa", address);
        villa.lastPanelID = "P1";
        new ConnectionManager(RuntimeEnvironment.getApplication()).update(villa);
        open(villa);

        // Heating: 10-30 in steps of 0.5, so 80 degrees span 40 steps of 2 degrees.
        float[] heating = cellCentre(3, 2, 1, 0);
        // Flat before the touch, so the hold starts from 0 degrees.
        tilt(sensors, accelerometer, 0);
        long t = SystemClock.uptimeMillis();
        // A touch the system takes over (cancelled) holds nothing.
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, heating[0], heating[1], 0));
        touch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, heating[0], heating[1], 0));
        Phone.settle(500);
        assertFalse(panelManager().findCellById("C12", panelManager().getCurrentPanel()).isPosting());
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, heating[0], heating[1], 0));
        // The finger stays down for half a second of wall-clock time before any tilt.
        Thread.sleep(500);
        // 5 degrees covers two whole 2 degree steps; 85 degrees passes the 80 degree span, so the
        // value ends at the top of its range.
        tilt(sensors, accelerometer, 5);
        waitFor(() -> server.cell("C12").value == (HomeServer.HT_TEMP | 220));
        tilt(sensors, accelerometer, 85);
        waitFor(() -> server.cell("C12").value == (HomeServer.HT_TEMP | 300));
        // Lifting the finger 3 s after the down ends the hold without another post, so the server
        // keeps the last value.
        touch(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, heating[0], heating[1], 0));
        Phone.settle(500);
        assertEquals(HomeServer.HT_TEMP | 300, server.cell("C12").value);
    }

    @Test
    public void favouritesAndLabelsAreKept() {
        Connection villa = store("Villa", address);
        open(villa);
        // The labels setting before the toggles, so the checks hold from either state.
        boolean labelsHidden = Settings.getInstance(activity).labelsAreHidden();

        // Garden (P2), the shown panel, becomes a favourite, the favourites view is switched on
        // and labels flip; the panel list then offers one panel.
        shadowOf(activity).clickMenuItem(R.id.menuAddToFav);
        shadowOf(activity).clickMenuItem(R.id.menuFavSwitch);
        shadowOf(activity).clickMenuItem(R.id.menuShowHideLabels);
        shadowOf(activity).clickMenuItem(R.id.menuPanelList);
        assertEquals(1, shadowOf((AlertDialog) Phone.dialog()).getItems().length);
        Phone.dialog().dismiss();
        Connection stored = new ConnectionManager(activity).getConnection(villa.id);
        // Both the favourites switch and the favourite P2 are saved in the stored connection, read
        // back by id.
        assertTrue(stored.workWithFavorites && stored.hasFavPanel("P2"));
        assertEquals(!labelsHidden, Settings.getInstance(activity).labelsAreHidden());

        // Switching back lists all three panels again and clears workWithFavorites; the second
        // label toggle restores the setting.
        shadowOf(activity).clickMenuItem(R.id.menuFavSwitch);
        shadowOf(activity).clickMenuItem(R.id.menuShowHideLabels);
        shadowOf(activity).clickMenuItem(R.id.menuPanelList);
        assertEquals(3, shadowOf((AlertDialog) Phone.dialog()).getItems().length);
        assertFalse(new ConnectionManager(activity).getConnection(villa.id).workWithFavorites);
        assertEquals(labelsHidden, Settings.getInstance(activity).labelsAreHidden());
    }

    @Test
    public void resourcesAreDownloadedCachedAndFetchedAgain() throws Exception {
        Connection villa = store("Villa", address);
        // Started without open so the download dialog can be checked while it is up.
        controller = Robolectric.buildActivity(PanelsActivity.class, new Intent().putExtra("connectionId", villa.id)).setup();
        activity = controller.get();
        waitFor(() -> Phone.dialog() instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.downloadingResources), shadowOf((ProgressDialog) Phone.dialog()).getMessage());
        // The cache folder is named after the server version without dots, as the move to 3.3.0
        // landing in 330 shows.
        File cache = new File(activity.getFilesDir(), "321");
        // Waits until the download's marker file exists and panels are being polled.
        waitFor(() -> new File(cache, "cacheExists.cache").exists() && server.count("/api/panelstatus") > 0);
        // Icons are kept in folders by size, with both background images beside them.
        assertTrue(new File(cache, "40/1.1.png").exists() && new File(cache, "120/770.0.png").exists()
                && new File(cache, "background_vertical.png").exists() && new File(cache, "background_horizontal.png").exists());

        // Opened again: an icon gone from the cache is fetched again, and a sound in the cache is
        // loaded and played for the lamp it is named after.
        closeActivity();
        // One icon is removed, and an empty sound named like it is added, before the second start.
        new File(cache, "100/1.1.png").delete();
        new File(cache, "sounds").mkdir();
        File sound = new File(cache, "sounds/1.1.wav");
        sound.createNewFile();
        open(villa);
        waitFor(() -> new File(cache, "100/1.1.png").exists());
        // Only the missing icon is fetched again: 1.1 at size 100 is now asked for twice, 1.0
        // still once.
        assertEquals(2, server.count("/icons/100/1.1.png"));
        assertEquals(1, server.count("/icons/100/1.0.png"));
        float[] lamp = cellCentre(2, 1, 0, 0);
        tap(lamp[0], lamp[1]);
        // Reads the private soundPlayer and its soundPool so the shadow can tell which file was
        // played.
        Object soundPool = field(field(activity, PanelsActivity.class, "soundPlayer"), SoundPlayer.class, "soundPool");
        assertTrue(((ShadowSoundPool) Shadow.extract(soundPool)).wasPathPlayed(sound.getPath()));

        // A new server version brings a new download into a cache of its own.
        server.hgVersion = "3.3.0";
        server.projectVersion = 8;
        waitFor(() -> new File(activity.getFilesDir(), "330/cacheExists.cache").exists());
    }

    @Test
    public void leavingWhileResourcesDownloadAndComingBackOpensThePanels() throws Exception {
        Connection villa = store("Villa", address);
        // A first start fills the cache; its icon bytes are kept and the file removed, so the next
        // start has to download it.
        open(villa);
        closeActivity();
        File icon = new File(activity.getFilesDir(), "321/100/1.1.png");
        byte[] png = Files.readAllBytes(icon.toPath());
        icon.delete();
        CountDownLatch left = new CountDownLatch(1);
        // The icon answer waits until the latch is released after the pause, or at most 2 s.
        server.routes.put("/icons/100/1.1.png", exchange -> {
            try {
                left.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected instead of ending the run; the old handler
        // is restored after the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        restore.add(() -> Thread.setDefaultUncaughtExceptionHandler(handler));

        // The missing icon is being fetched when the user leaves; it arrives after the pause.
        controller = Robolectric.buildActivity(PanelsActivity.class, new Intent().putExtra("connectionId", villa.id)).setup();
        activity = controller.get();
        // A second request for the icon, the first having come from the earlier start, means the
        // download is under way.
        waitFor(() -> server.count("/icons/100/1.1.png") >= 2);
        controller.pause();
        left.countDown();
        waitFor(icon::exists);
        Phone.settle(1000);
        // The download finishing while paused threw nothing on any thread.
        assertEquals(new ArrayList<Throwable>(), crashes);

        // Resuming starts polling again, so a new status request must follow.
        int polls = server.count("/api/panelstatus");
        controller.resume();
        waitFor(() -> server.count("/api/panelstatus") > polls);
    }

    @Test
    public void statusBarShowsTheConnectionItsStatusAndRequestsAndSwitchesOnASwipe() {
        setting("refreshTime", 60000L);
        Connection villa = store("Villa", address);
        store("Cottage", otherAddress);
        open(villa);
        View syncing = activity.findViewById(R.id.syncingIcon);
        // The bar shows the connection name, two spaces and the network in brackets, on green
        // while connected.
        assertEquals("Villa  (LAN)", statusText(0).getText().toString());
        assertEquals(Color.rgb(68, 152, 78), statusColour());
        // Gives the syncing icon up to 30 settles of 100 ms to hide.
        for (int i = 0; i < 30 && syncing.getVisibility() != View.INVISIBLE; i++)
            Phone.settle(100);
        assertEquals(View.INVISIBLE, syncing.getVisibility());

        // A tap toggles the labels while connected on LAN.
        boolean labelsHidden = Settings.getInstance(activity).labelsAreHidden();
        // A tap on the status text toggles labels while connected on LAN.
        statusText(0).performClick();
        assertEquals(!labelsHidden, Settings.getInstance(activity).labelsAreHidden());

        // A swipe to the second page opens Cottage; when it stops answering, the bar turns red
        // and shows syncing.
        swipe(activity.findViewById(R.id.connectionsSwipeView), 250, 50, 10);
        waitFor(() -> other.count("/api/panelstatus") > 0);
        waitFor(() -> "Cottage  (LAN)".equals(statusText(1).getText().toString()));
        // Cottage's first answers land before it stops (a late one would hide the syncing icon).
        Phone.settle(1000);
        other.stop();
        // After other stops, picking panel 2 from the list sends requests to a server that no
        // longer answers.
        shadowOf(activity).clickMenuItem(R.id.menuPanelList);
        Phone.tapItem(2);
        waitFor(() -> statusColour() == Color.rgb(255, 0, 0));
        assertEquals(View.VISIBLE, syncing.getVisibility());
    }

    @Test
    public void optionsMenuSwitchesConnectionAndOpensTheConnectionList() {
        Connection villa = store("Villa", address);
        store("Cottage", otherAddress);
        open(villa);

        // With proxy support the list starts with the remote access row and a header.
        shadowOf(activity).clickMenuItem(R.id.menuShowConnections);
        // Four rows: the remote access row, the header and the two stored connections; row 3 is
        // Cottage, as the wait on other's polls confirms.
        assertEquals(4, ((AlertDialog) Phone.dialog()).getListView().getAdapter().getCount());
        Phone.tapItem(3);
        waitFor(() -> other.count("/api/panelstatus") > 0);

        shadowOf(activity).clickMenuItem(R.id.menuConnectionList);
        // The connection list opens as a separate activity.
        assertEquals(ConnectionListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteModeWanUsesTheWanAddressOnMobileDataOrWhenLanFails() {
        // other takes server's uuid, so the WAN address reaches a server with the stored device's
        // uuid.
        other.uuid = server.uuid;
        Connection villa = store("Villa", address, otherAddress, server, ServerRemoteAccessMode.WAN);
        Phone.wifi(null);
        // Off Wi-Fi only the WAN address is used, and server gets no request at all.
        open(villa, () -> other.count("/api/panelstatus") > 0);
        assertEquals(0, server.requests.size());
        waitFor(() -> "Villa  (WAN)".equals(statusText(0).getText().toString()));

        // Back on Wi-Fi with the LAN address not answering.
        closeActivity();
        Phone.wifi("HomeWiFi");
        server.stop();
        // Cleared so the wait counts only polls made after this start.
        other.requests.clear();
        open(villa, () -> other.count("/api/panelstatus") > 0);
        waitFor(() -> "Villa  (WAN)".equals(statusText(0).getText().toString()));
    }

    @Test
    public void diagnosticsShowTheChecksWhenOffLanAndNotConnected() throws Exception {
        // Diagnostics' DNS addresses point here (pom.xml): a resolver's port that accepts.
        dns = new ServerSocket(53, 5, InetAddress.getByName("127.0.0.1"));
        other.uuid = server.uuid;
        // No LAN address, WAN mode and the phone off Wi-Fi: only other can be reached, and it is
        // stopped once connected.
        Connection villa = store("Villa", "", otherAddress, server, ServerRemoteAccessMode.WAN);
        Phone.wifi(null);
        open(villa, () -> other.count("/api/panelstatus") > 0);
        other.stop();
        waitFor(() -> statusColour() == Color.rgb(255, 0, 0));

        // Off LAN and disconnected, a tap on the status text opens the diagnostics dialog, where
        // the network check shows green.
        statusText(0).performClick();
        waitFor(() -> Phone.dialog() != null && Phone.dialog().findViewById(R.id.diagnosticNetworkIcon) != null);
        assertEquals(Color.GREEN, ((ColorDrawable) Phone.dialog().findViewById(R.id.diagnosticNetworkIcon).getBackground()).getColor());
    }

    @Test
    public void aNewProjectOnTheServerReloadsSystemStatusAndPanels() {
        Connection villa = store("Villa", address);
        open(villa);
        int systemStatus = server.count("/api/systemstatus");
        // The server now reports a changed project, so the app asks for the system status again.
        server.answerProjectChanged = true;
        waitFor(() -> server.count("/api/systemstatus") > systemStatus);

        // The new project puts a cell of a new type on the shown panel: its icons are fetched and
        // it is drawn.
        server.panels.get(1).cells.set(1, new HomeServer.Cell("C23", "33", 0, 0, "Gate", 1, 0, "0x2000", "0x2001", "0x2001", HomeServer.HT_BIT));
        // The raised project version makes the panel list and P1's config load a second time.
        server.projectVersion = 8;
        waitFor(() -> server.count("/api/allpanels") == 2 && server.count("/api/panelconfig?id=P1") == 2);
        waitFor(() -> new File(activity.getFilesDir(), "321/100/33.0.png").exists());
        // Icons already cached are not fetched again: 1.1 at size 100 is still counted once.
        assertEquals(1, server.count("/icons/100/1.1.png"));
        float[] gate = cellCentre(2, 1, 1, 0);
        // The gate cell's centre pixel must stop being background colour once its new icon is
        // drawn.
        waitFor(() -> ((ShadowPictureSurfaceView) Shadow.extract(panelsView())).getFrame().getPixel((int) gate[0], (int) gate[1])
                != Color.rgb(0x24, 0x33, 0x4a));
    }

    /**
     * Reads a private field declared on type from owner; tests use it for PanelsActivity and
     * SoundPlayer internals.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Changes a user setting (a Boolean or a Long) for this test. */
    private void setting(String id, Object value) {
        // Every item with this id is changed and its old value queued in restore; a value that is
        // not a Boolean is cast to Long.
        for (UserSettings.SettingItem item : UserSettings.getInstance(RuntimeEnvironment.getApplication()).getItems()) {
            if (item.getId().equals(id)) {
                if (value instanceof Boolean) {
                    boolean old = item.getBoolean();
                    item.setBoolean((Boolean) value);
                    restore.add(() -> item.setBoolean(old));
                } else {
                    long old = item.getLong();
                    item.setLong((Long) value);
                    restore.add(() -> item.setLong(old));
                }
            }
        }
    }

    /**
     * The password and uuid are copied from the given HomeServer, and the connection is saved
     * through addConnection with true.
     */
    private Connection store(String name, String lanAddress, String wanAddress, HomeServer home, ServerRemoteAccessMode mode) {
        Connection connection = new Connection();
        connection.name = name;
        connection.lanAddress = lanAddress;
        connection.wanAddress = wanAddress;
        connection.password = home.password;
        connection.deviceUUID = home.uuid;
        connection.remoteAccessMode = mode;
        new ConnectionManager(RuntimeEnvironment.getApplication()).addConnection(connection, true);
        return connection;
    }

    private Connection store(String name, String lanAddress) {
        // A LAN-only connection, with server for Villa and other for any other name.
        return store(name, lanAddress, "", name.equals("Villa") ? server : other, ServerRemoteAccessMode.DISABLED);
    }

    /** Starts the panels on the connection and waits until its shown panel is polled and drawn. */
    private void open(Connection connection) {
        // Polls are counted before starting, so the wait needs a fresh one and not one left from
        // an earlier start on the same server.
        HomeServer home = connection.deviceUUID.equals(other.uuid) ? other : server;
        int polls = home.count("/api/panelstatus");
        open(connection, () -> home.count("/api/panelstatus") > polls);
    }

    private void open(Connection connection, BooleanSupplier loaded) {
        // After the condition holds, one more second of settling lets drawing finish.
        controller = Robolectric.buildActivity(PanelsActivity.class, new Intent().putExtra("connectionId", connection.id)).setup();
        activity = controller.get();
        waitFor(loaded);
        Phone.settle(1000);
    }

    private void closeActivity() {
        // Nulling the controller keeps close from tearing the activity down a second time.
        controller.pause().stop().destroy();
        controller = null;
    }

    private PanelManager panelManager() {
        try {
            // Reflection failures become AssertionError so callers need no throws clause.
            return (PanelManager) field(activity, PanelsActivity.class, "panelManager");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private View panelsView() {
        return activity.findViewById(R.id.panelsView);
    }

    private TextView statusText(int page) {
        // The swipe view's first child holds one TextView per connection page; page 0 is the
        // connection opened.
        return (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.connectionsSwipeView)).getChildAt(0)).getChildAt(page);
    }

    private int statusColour() {
        return ((ColorDrawable) activity.findViewById(R.id.connectionStatus).getBackground()).getColor();
    }

    /** The centre of a cell of the shown panel, labels shown, laid out as PanelRenderer lays it. */
    private float[] cellCentre(int columns, int rows, int column, int row) {
        // Cells are icon wide and icon + 16 high, the grid centred across the view and in the
        // height below an 18 sp header. Example: a 480 px wide view with 3 columns of 100 px icons
        // starts at (480 - 300) / 2 = 90, so column 1 is centred at 90 + 1.5 × 100 = 240.
        int icon = new PanelScaler(activity, new Resources(activity)).getIconSize(columns, rows).width;
        float header = 18 * activity.getResources().getDisplayMetrics().scaledDensity;
        float top = header + (panelsView().getHeight() - header - rows * (icon + 16)) / 2;
        return new float[]{(panelsView().getWidth() - columns * icon) / 2f + (column + 0.5f) * icon,
                top + row * (icon + 16) + icon / 2f};
    }

    private void touch(MotionEvent event) {
        panelsView().dispatchTouchEvent(event);
    }

    /** A tap, after a cancelled touch that readies the gesture code so the tap is not a hold. */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The up comes 50 ms after the down, and 300 ms are settled after the tap.
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0));
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.settle(300);
    }

    /** A horizontal swipe from x1 to x2 at height y of the view. */
    private static void swipe(View view, float x1, float x2, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Four moves at fifths of the way, 10 ms apart: from 250 to 30 they fall at 206, 162, 118
        // and 74, then the up lands on x2 at 50 ms.
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y, 0));
        Phone.settle(300);
    }

    /** The phone tilted by degrees to its right edge (0: lying flat). */
    private static void tilt(SensorManager sensors, Sensor accelerometer, double degrees) {
        double angle = Math.toRadians(degrees);
        // Gravity is split between x and z: 0 degrees gives (0, 0, 9.81) and 90 degrees about
        // (-9.81, 0, 0).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{(float) (-9.81 * Math.sin(angle)), 0, (float) (9.81 * Math.cos(angle))}).build());
        Phone.settle(300);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 600 settles of 100 ms, about a minute, then one more check so a timeout fails the
        // test.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Phone.settle(100);
        assertTrue(condition.getAsBoolean());
    }
}
