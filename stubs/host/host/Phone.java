/*
 * The host's part (Robolectric stands in for the phone): the network the phone is on, and the
 * user's taps on list rows and dialogs, made as clicks on the app's real views.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class Phone {

    /** Joins the Wi-Fi network ssid (null: Wi-Fi off, on mobile data). */
    public static void wifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean on = ssid != null;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifi : mobile);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(on ? ssid : "<unknown ssid>");
        shadowOf(info).setRssi(on ? -60 : -127);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Lets the app's threads and the main looper run for a while, the looper in step with real time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        long step = 100;
        while (System.currentTimeMillis() < end) {
            long at = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            step = System.currentTimeMillis() - at;
        }
    }

    /** Lets the app run until condition holds, at most timeoutMillis; tells whether it came. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            settle(100);
        }
        return true;
    }

    /** Taps row position of the list listId, on the row's view clickId (or the row itself). */
    public static void tapRow(Activity activity, int listId, int position, int clickId) {
        ListView list = activity.findViewById(listId);
        View row = list.getAdapter().getView(position, null, (ViewGroup) list);
        View target = clickId == 0 ? row : row.findViewById(clickId);
        if (target == null || !target.performClick())
            throw new IllegalStateException("row " + position + " has nothing to tap");
        settle(300);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps an item of the showing dialog's list. */
    public static void tapItem(int index) {
        shadowOf((AlertDialog) dialog()).clickOnItem(index);
        settle(300);
    }

    /** Types text into the showing dialog's field fieldId. */
    public static void type(int fieldId, String text) {
        ((EditText) dialog().findViewById(fieldId)).setText(text);
    }

    /** Presses a button of the showing dialog (AlertDialog.BUTTON_POSITIVE, ...). */
    public static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        settle(300);
    }
}
