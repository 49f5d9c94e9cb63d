/*
 * Checks the cloud account creation screen against a local CloudServer. createIntent stores a LAN
 * connection, opens the cloud setting screen and takes the intent that its create button starts.
 * createAccount fills in the email and the password twice, accepts the terms page and submits, and
 * can turn the phone while the request is held back. The tests then read the dialog message, the
 * activity result, and the fake server's accounts and mails.
 */
package eu.evlavan.homer;

import static eu.evlavan.homer.ServerCloudSettingActivityTest.await;
import static eu.evlavan.homer.ServerCloudSettingActivityTest.message;
import static eu.evlavan.homer.ServerCloudSettingActivityTest.turn;
import static eu.evlavan.homer.ServerCloudSettingActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.fif.fhomeradio.R;

import cloud.CloudServer;
import host.Phone;
import host.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerCloudCreateActivityTest {

    /**
     * Fake cloud service started anew for each test; its accounts map and mails list are what the
     * assertions read.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer().start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void accountIsCreatedOnceTheTermsAreAgreedAndATakenEmailIsRefused() throws Exception {
        Intent create = createIntent();

        Activity first = createAccount(create, false);
        assertEquals("Cloud account created. Check your email to activate it.", message());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog finishes the screen with RESULT_OK, and the new account stays
        // inactive, with an activation mail queued for it.
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertFalse(cloud.accounts.get("dora@example.com").active);
        assertTrue(cloud.mails.get(0).startsWith("dora@example.com: activation"));
        // The password typed in createAccount must not appear in any log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(String.valueOf(item.msg).contains("Garden42x"));

        // The same intent and email a second time hit an address already in use.
        createAccount(create, false);
        assertEquals("This email address is already in use.", message());
    }

    @Test
    public void anAccountCreatedWhileThePhoneTurnsIsReportedOnTheScreen() throws Exception {
        Activity create = createAccount(createIntent(), true);
        assertEquals("Cloud account created. Check your email to activate it.", message());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // The activity returned after turning is the one now on screen, and it is that one that
        // finishes with OK.
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    }

    private static Intent createIntent() throws Exception {
        Connection lan = new Connection();
        lan.name = "Villa";
        lan.lanAddress = "127.0.0.4";
        lan.deviceUUID = "u1";
        // Adding the connection assigns its id, which is then used to address the setting screen.
        new ConnectionManager(RuntimeEnvironment.getApplication()).addConnection(lan, true);
        Activity setting = StartApp.startFollowing(StartApp.intentFor("ServerCloudSettingActivity", String.valueOf(lan.id)));
        // Row 6 holds the button that opens account creation; the intent it starts is taken and
        // built by hand.
        Phone.tapRow(setting, R.id.serverConfigurationItems, 6, R.id.configurationItemButton);
        return shadowOf(setting).getNextStartedActivity();
    }

    /** Creates dora's account; turning, the phone turns while the request runs. */
    private Activity createAccount(Intent intent, boolean turning) {
        // setup runs the activity up to resumed, so its list rows can be tapped.
        ActivityController<ServerCloudCreateActivity> controller = Robolectric.buildActivity(ServerCloudCreateActivity.class, intent).setup();
        Activity create = controller.get();
        // Rows 2, 3 and 4 take the email, the password and its repeat; row 5 submits and opens the
        // terms.
        type(create, 2, "dora@example.com");
        type(create, 3, "Garden42x");
        type(create, 4, "Garden42x");
        Phone.tapRow(create, R.id.serverConfigurationItems, 5, R.id.configurationItemButton);
        // the terms page: Robolectric loads no page, so the host reports it finished
        WebView terms = ReflectionHelpers.getField(create, "webView");
        assertEquals("https://cloud.homeproxy.example/_app/#/terms/en_US", shadowOf(terms).getLastLoadedUrl());
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        // Holding the cloud's lock keeps the request from being answered until the dialog is
        // confirmed and, when turning, until the configuration change is done.
        synchronized (cloud) {
            Phone.press(AlertDialog.BUTTON_POSITIVE);
            if (turning)
                turn(controller);
        }
        // Waits for either the success message or the address in use message.
        await(() -> message().startsWith("Cloud account") || message().startsWith("This email"));
        // After a turn the controller holds the recreated activity, so it is read again here.
        return controller.get();
    }
}
