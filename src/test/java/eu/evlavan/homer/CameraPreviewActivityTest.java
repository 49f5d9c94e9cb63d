/*
 * Runs CameraPreviewActivity end to end against a HomeServer and an IpCamera on loopback, with one
 * saved connection, "Villa", pointing at the server. Tests open the preview either by tapping the
 * camera cell in PanelsActivity or through open, which builds the same extras. They then wait with
 * await until the shadowed picture or the expected state appears. The server's cameras list is
 * what the activity reads, so tests add to it or change entries in place to set which paths, modes
 * and buttons the preview uses.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fif.fhomeradio.R;

import camera.IpCamera;
import eu.evlavan.homer.ui.PanelRenderer;
import eu.evlavan.homer.ui.PanelsView;
import homeserver.HomeServer;
import host.Phone;
import host.ShadowPictureSurfaceView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {

    private final HomeServer server = new HomeServer();
    private final IpCamera camera = new IpCamera();
    private final Connection villa = new Connection();
    private ActivityController<CameraPreviewActivity> preview;

    @Before
    public void setUp() throws Exception {
        // start(0) returns the port the server took, which becomes the connection's LAN address.
        villa.lanAddress = "127.0.0.1:" + server.start(0);
        camera.start(0);
        villa.name = "Villa";
        villa.password = server.password;
        villa.lastPanelID = "P1";
        Phone.wifi("HomeWiFi");
        // Saved before any activity starts, since both activities are opened with villa.id.
        new ConnectionManager(RuntimeEnvironment.getApplication()).addConnection(villa);
    }

    @After
    public void tearDown() {
        // The preview is closed before the camera and server stop.
        if (preview != null)
            close(preview);
        camera.stop();
        server.stop();
    }

    @Test
    public void aTapOnTheCameraCellPlaysItsStreamTouchesMoveItAndBackReturns() throws Exception {
        camera.listIn(server, camera.conf("16", "porch", true));
        ActivityController<PanelsActivity> panels = Robolectric.buildActivity(PanelsActivity.class,
                new Intent().putExtra("connectionId", villa.id)).setup();
        // The tap must start the preview with the connection, panel and camera ids, and finish the
        // panels.
        Intent started = tapCell(panels.get(), "16");
        assertEquals(CameraPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(villa.id, started.getLongExtra("connectionId", -1));
        assertEquals("P1", started.getStringExtra("panelId"));
        assertEquals("16", started.getStringExtra("cameraId"));
        assertTrue(panels.get().isFinishing());
        close(panels);

        preview = Robolectric.buildActivity(CameraPreviewActivity.class, started).setup();
        CameraPreviewActivity activity = preview.get();
        // Waits for a drawn frame and for the progress view to leave the screen.
        await(() -> frame(activity) != null && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        // the camera's picture in its proportions (4:3, bands above and below): sky, then ground
        Bitmap frame = frame(activity);
        // The picture is 4:3 and centred, so its height is width × 3/4. This point lies 10 px
        // above its top edge; e.g. a 480×800 frame puts the top at (800 − 360)/2 = 220 and checks
        // row 210.
        assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() / 2, (frame.getHeight() - frame.getWidth() * 3 / 4) / 2 - 10));
        int sky = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2 - 30);
        int ground = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2 + 30);
        // 30 px above the centre must be strong blue, and 30 px below must be green outweighing
        // blue by more than 50.
        assertTrue(Color.blue(sky) > 200 && Color.green(ground) > Color.blue(ground) + 50);

        View picture = activity.findViewById(R.id.container);
        // Near the top middle, a move up, held 300 ms.
        touch(picture, picture.getWidth() / 2f, 10);
        await(() -> camera.commands.size() == 2);
        // The camera gets exactly /up, then /stop on release.
        assertEquals(Arrays.asList("/up", "/stop"), camera.commands);
        // The server must also log that event request for camera 16 at least twice.
        await(() -> server.count("/api/xevent?id=16&value=0x4001") >= 2);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back starts PanelsActivity and finishes the preview.
        assertEquals(PanelsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLastMatchOfCamconfIsShownAndOneWithoutPathsIsNotFound() throws Exception {
        // Two entries share id 16; only the last, built with true, leads to the stream, and the
        // still path is never asked.
        server.cameras.put(camera.conf("16", "porch", false)).put(camera.conf("17", "garden", false))
                .put(camera.conf("16", "porch", true));
        open();
        await(() -> camera.requests.contains(IpCamera.STREAM));
        assertFalse(camera.requests.contains(IpCamera.STILL));

        // Appended after the rest, a camera 16 entry with both picture paths empty is now the last
        // match, and the preview finishes with the wrong-config toast.
        server.cameras.put(camera.conf("16", "porch", true).put("pathToMotionImg", "").put("pathToStillImg", ""));
        CameraPreviewActivity activity = open();
        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.camErrorWrongConfig), ShadowToast.getTextOfLatestToast());
        assertEquals(PanelsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuOffersTheModesTheCameraHas() throws Exception {
        // The same JSONObject stays in the server's list, so each put below changes what the next
        // open reads.
        JSONObject conf = camera.conf("16", "porch", true);
        server.cameras.put(conf);
        assertEquals("Menu Stop Pan Patrol", buttonsAfterMenu(open()));
        // Empty pan and patrol modes hide those buttons; empty turn paths as well hide the Menu
        // button itself.
        conf.put("PanMode", "").put("PatrolMode", "");
        assertEquals("Menu Stop", buttonsAfterMenu(open()));
        conf.put("turnLeft", "").put("turnRight", "").put("turnUp", "").put("turnDown", "");
        assertEquals("", buttonsAfterMenu(open()));
    }

    /** The buttons shown once the stream plays, then those a tap on Menu (if shown) adds. */
    private String buttonsAfterMenu(CameraPreviewActivity activity) {
        await(() -> frame(activity) != null);
        String shown = buttons(activity);
        if (shown.equals("Menu")) {
            activity.findViewById(R.id.camMenu).performClick();
            String menu = buttons(activity);
            return shown + (menu.isEmpty() ? "" : " " + menu);
        }
        return shown;
    }

    private static String buttons(Activity activity) {
        StringBuilder shown = new StringBuilder();
        // Fixed order Menu, Free, Pan, Patrol; the texts of visible buttons are joined by single
        // spaces.
        for (int id : new int[]{R.id.camMenu, R.id.camFree, R.id.camPan, R.id.camPatrol}) {
            android.widget.Button button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE)
                shown.append(shown.length() > 0 ? " " : "").append(button.getText());
        }
        return shown.toString();
    }

    /** Opens the camera as the camera cell does, on the LAN. */
    private CameraPreviewActivity open() {
        // One preview at a time: the earlier one is taken through its lifecycle first.
        if (preview != null)
            close(preview);
        preview = Robolectric.buildActivity(CameraPreviewActivity.class, new Intent()
                .putExtra("connectionId", villa.id).putExtra("panelId", "P1").putExtra("cameraId", "16")
                .putExtra("lastAddressType", 1)).setup();
        return preview.get();
    }

    private static void close(ActivityController<? extends Activity> controller) {
        if (!controller.get().isFinishing())
            controller.get().finish();
        // finish first if needed, then pause, stop and destroy, as a normal exit would.
        controller.pause().stop().destroy();
    }

    private static Bitmap frame(Activity activity) {
        View view = activity.findViewById(R.id.mjpeg_viewer);
        return ((ShadowPictureSurfaceView) Shadow.extract(view)).getFrame();
    }

    /** Taps the cell where the panel shows it; a tap held past the long press is tried again. */
    private static Intent tapCell(PanelsActivity panels, String objectId) {
        PanelsView view = panels.findViewById(R.id.panelsView);
        float[] at = new float[2];
        await(() -> {
            // The private currentPanelView is null until the panel is built, so await repeats the
            // scan until it exists.
            PanelRenderer panel = ReflectionHelpers.getField(view, "currentPanelView");
            // A 10 px grid scan; the first point found on the cell is moved 20 px inward on both
            // axes.
            for (int y = 0; panel != null && y < view.getHeight(); y += 10)
                for (int x = 0; x < view.getWidth(); x += 10) {
                    Cell cell = panel.getCellAtPosition(x, y);
                    if (cell != null && cell.objectId.equals(objectId)) {
                        at[0] = x + 20;
                        at[1] = y + 20;
                        return true;
                    }
                }
            return false;
        });
        // At most three taps, 50 ms each, with 300 ms to settle; if no activity has started after
        // them, the test fails.
        for (int i = 0; i < 3; i++) {
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
            Phone.settle(300);
            Intent started = shadowOf(panels).getNextStartedActivity();
            if (started != null)
                return started;
        }
        throw new AssertionError("the tap opened nothing");
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press is held 300 ms before release, unlike the short tap in tapCell.
        Phone.settle(300);
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void await(BooleanSupplier condition) {
        // 15 s limit; a timeout fails the assertion.
        assertTrue(Phone.await(condition, 15000));
    }
}
