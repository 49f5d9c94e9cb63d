/*
 * Starts PanelsActivity under Robolectric with no stored connection and no Wi-Fi set, and checks
 * that the next activity it starts is ConnectionListActivity, read from the intent Robolectric
 * recorded.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelsActivityTest {

    @Test
    public void startWithoutConnectionOrWifiOpensTheConnectionList() {
        PanelsActivity activity = Robolectric.buildActivity(PanelsActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionListActivity.class.getName(), started.getComponent().getClassName());
    }
}
