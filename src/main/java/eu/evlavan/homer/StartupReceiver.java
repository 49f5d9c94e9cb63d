/*
 * Opens the panels screen when this receiver gets a broadcast, but only if the user has switched
 * autostart on in UserSettings.
 */
package eu.evlavan.homer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("homer", "onReceive()");
        UserSettings settings = UserSettings.getInstance(context);

        boolean autostart = settings.getBoolean(UserSettings.SETTING_AUTOSTART);
        // On BlackBerry or QNX the autostart item is never added to the list, so getBoolean
        // returns false and nothing starts.
        if(!autostart)
            return;

        Intent startIntent = new Intent(context, PanelsActivity.class);
        // A receiver's context is not an activity, so starting one from here needs the new-task
        // flag.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
