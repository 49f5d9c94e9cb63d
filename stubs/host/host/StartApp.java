/*
 * The host's part of a run (Robolectric stands in for the phone): starts an activity the way
 * Android does, follows the activities it starts, prints what the screen shows (texts, list rows,
 * dialogs, toasts) and writes a PNG of the window. Run by the README's start command:
 *   mvn -B test -Dtest=StartApp [-Dactivity=ConnectionListActivity] [-DconnectionId=N]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "PanelsActivity");
        Intent intent = new Intent();
        intent.setClassName("com.fif.fhomeradio", "eu.evlavan.homer." + name);
        if (System.getProperty("connectionId") != null)
            intent.putExtra("connectionId", Long.parseLong(System.getProperty("connectionId")));
        Activity activity = startFollowing(intent);
        show(activity, new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
    }

    /**
     * Starts the activity and, like Android, whatever activity it starts in turn.
     */
    public static Activity startFollowing(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        for (int i = 0; i < 5 && intent != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activity = controller.get();
            System.out.println("== started " + type.getSimpleName());
            settle(3000);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Lets the app's threads and the main looper run for a while.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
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
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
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
