/*
 * The host's part of a run (Robolectric stands in for the phone): starts an activity the way
 * Android does, follows the activities it starts, prints what the screen shows (texts, list rows,
 * dialogs, toasts) and writes a PNG of the window. Run by the README's start command:
 *   mvn -B test -Dtest=StartApp [-Dactivity=NAME] [-Dport=N] [-Dserver=none [-DconnectionId=N]]
 * It starts the home server's stand-in and adds it by hand, as a user does on first use, unless
 * -Dserver=none.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.ConnectionEditActivity;
import eu.evlavan.homer.ConnectionManager;
import homeserver.HomeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "PanelsActivity");
        Activity activity;
        if ("none".equals(System.getProperty("server"))) {
            activity = startFollowing(intentFor(name, System.getProperty("connectionId")));
        } else {
            HomeServer server = new HomeServer();
            Integer port = Integer.getInteger("port");
            String address = port == null ? "127.0.0.1" : "127.0.0.1:" + server.start(port);
            if (port == null)
                server.start("127.0.0.1", 443, 80);
            System.out.println("== home server stand-in at " + address + ", password " + server.password);
            activity = addServerByHand(address, server.password);
            // the first connection downloads the server's resources behind a progress dialog
            Phone.await(() -> Phone.dialog() == null, 30000);
            Phone.settle(2000);
            System.out.println("== the stand-in answered " + server.requests.size() + " requests, last: "
                    + server.requests.get(server.requests.size() - 1));
            if (!name.equals("PanelsActivity"))
                activity = startFollowing(intentFor(name, String.valueOf(new ConnectionManager(activity).getConnections().get(0).id)));
        }
        show(activity, new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
    }

    /**
     * The first use: the launcher finds no server and opens the connection list; on the home
     * Wi-Fi the user adds the server by hand (address and password), saves it, and the list
     * opens its panels. Returns the activity on top.
     */
    public static Activity addServerByHand(String address, String password) throws Exception {
        Phone.wifi(null);
        Activity list = startFollowing(intentFor("PanelsActivity", null));
        Phone.wifi("HomeWiFi");
        Phone.tapRow(list, R.id.connectionList2, 1, R.id.connectionRow);
        Phone.tapItem(0);
        Intent add = shadowOf(list).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(ConnectionEditActivity.class, add).setup().get();
        Phone.tapRow(edit, R.id.editItems, 0, R.id.elementRow);
        Phone.type(R.id.dialoganswer, address);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(edit, R.id.editItems, 2, R.id.elementRow);
        Phone.type(R.id.dialoganswer, password);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(edit, R.id.editItems, 8, R.id.elementButton);
        Phone.settle(3000);
        System.out.println("== added the server by hand: " + (edit.isFinishing() ? "saved" : "not saved"));
        if (!edit.isFinishing())
            return edit;
        shadowOf(list).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return startFollowing(shadowOf(list).getNextStartedActivity());
    }

    public static Intent intentFor(String activityName, String connectionId) {
        Intent intent = new Intent();
        intent.setClassName("com.fif.fhomeradio", "eu.evlavan.homer." + activityName);
        if (connectionId != null)
            intent.putExtra("connectionId", Long.parseLong(connectionId));
        return intent;
    }

    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /** Closes every activity started here, as leaving the app does, so their threads go quiet. */
    public static void finishAll() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already closed by the app
            }
        }
        STARTED.clear();
    }

    /**
     * Starts the activity and, like Android, whatever activity it starts in turn.
     */
    public static Activity startFollowing(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        // Android would pause each activity as the next one opens; here the earlier ones stay
        // resumed, and no more than five activities started one after another are followed.
        for (int i = 0; i < 5 && intent != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            STARTED.add(controller);
            activity = controller.get();
            System.out.println("== started " + type.getSimpleName());
            Phone.settle(3000);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    public static void show(Activity activity, File png) throws IOException {
        System.out.println("== screen of " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                if (title != null && title.length() > 0)
                    System.out.println("  title: " + title);
            }
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawSurfaces(root, canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /** SurfaceViews show their last frame, as on a phone. */
    private static void drawSurfaces(View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof SurfaceView) {
            Bitmap frame = ((ShadowPictureSurfaceView) Shadow.extract(view)).getFrame();
            if (frame != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(frame, at[0], at[1], null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(indent + text + (view instanceof CheckedTextView
                        ? (((CheckedTextView) view).isChecked() ? " [x]" : " [ ]") : ""));
        }
        if (view instanceof AdapterView) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    System.out.println(indent + "row " + i + ":");
                    print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
                }
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent);
        }
    }
}
