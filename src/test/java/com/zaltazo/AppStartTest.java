/*
 * Drives the launcher screen, FullscreenActivity, under Robolectric and checks which screens it
 * starts. Each case stores an email and password through DataProcessor, may add a notification
 * action and refId, waits until the launcher finishes, and then reads back every activity it
 * started. Valid saved credentials lead to MainActivity with a live session and a fresh messaging
 * token. Missing credentials, or any of the sign-in failures, lead to PreLoginActivity with no
 * session. A notification action also opens its own screen after MainActivity.
 */
package com.zaltazo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zaltazo.Class.User;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.DataProcessor;
import com.zaltazo.Utils.Notifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    /**
     * The shadow application records every activity start, so the tests can read where the
     * launcher went.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final DataProcessor dataProcessor = new DataProcessor(RuntimeEnvironment.getApplication());

    /** The screens the launch started, in start order. */
    private List<Intent> launch(String email, String password, String action, String refId) {
        dataProcessor.setString(DataProcessor.email, email);
        dataProcessor.setString(DataProcessor.password, password);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Extras are added only when an action is given, so a null action gives a plain launcher
        // start.
        if (action != null) intent.putExtra("action", action).putExtra("refId", refId);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        // Sign-in completes on later looper tasks; waitUntil keeps running the main looper until
        // the launcher finishes, and fails after 10 seconds.
        waitUntil(activity::isFinishing);
        List<Intent> started = new ArrayList<>();
        // Inserting each intent at index 0 reverses the order in which the shadow hands them out,
        // which gives the start order the callers index into.
        for (Intent next; (next = application.getNextStartedActivity()) != null; ) started.add(0, next);
        return started;
    }

    /**
     * Launches with no notification, asserts that exactly one screen was started and returns that
     * screen's class name.
     */
    private String launch(String email, String password) {
        List<Intent> started = launch(email, password, null, null);
        assertEquals(1, started.size());
        return started.get(0).getComponent().getClassName();
    }

    @Test
    public void savedCredentialsSignInAndOpenMain() {
        // A stale stored token must be replaced by the token the messaging library reports after
        // launch, both in AppConfig and in preferences.
        dataProcessor.setString(DataProcessor.fcmToken, "old-token");
        assertEquals(MainActivity.class.getName(), launch("driver@example.com", "Charge-2024"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, AppConfig.DEVICE_TOKEN);
        assertEquals(token, dataProcessor.getString(DataProcessor.fcmToken));
        assertTrue(User.session());
        // The session token must be the one the server's account carries, which shows that the
        // login reply was stored in User.
        assertEquals(server.data.account.token, User.token);
    }

    @Test
    public void noSavedCredentialsOpensPreLogin() {
        assertEquals(PreLoginActivity.class.getName(), launch(null, null));
        assertFalse(User.session());
    }

    @Test
    public void failedSignInOpensPreLogin() throws Exception {
        // Each name switches on one failure: a wrong password, a non-driver role, a disabled
        // account, an inactive profile, an API URL under /none/, a server that has been shut down,
        // and no active network.
        String[] cases = {"password", "role", "enabled", "status", "http", "down", "offline"};
        for (String failure : cases) {
            // Every account field is set again on each pass, so a failure from an earlier case
            // does not carry into the next one.
            server.data.account.role = failure.equals("role") ? "Admin" : "Driver";
            server.data.account.enabled = !failure.equals("enabled");
            server.data.account.profileStatus = failure.equals("status") ? "INACTIVE" : "ACTIVE";
            if (failure.equals("http")) AppConfig.API_URL = server.mockWebServer().url("/none/").toString();
            if (failure.equals("down")) server.shutdown();
            // The offline case comes last because the null network info is never put back.
            if (failure.equals("offline")) shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            String password = failure.equals("password") ? "wrong" : "Charge-2024";
            assertEquals(failure, PreLoginActivity.class.getName(), launch("driver@example.com", password));
            assertFalse(failure, User.session());
            // Points the app back at the server before the next case, which undoes the URL change
            // from the http case.
            server.pointApp();
        }
    }

    @Test
    public void notificationOpensItsScreen() {
        // Each row holds the action, the refId, and the screen expected after MainActivity, or
        // null when nothing more should open. A NOTIFY_ME refId with no stationId key, or an
        // unknown action, opens nothing extra.
        Object[][] cases = {
                {Notifications.RFID_ACTIVATED, "", RFIDListActivity.class},
                {Notifications.CHARGING_SESSION, "9001", ChargingSessionActivity.class},
                {Notifications.LOW_BALANCE, "", WalletActivity.class},
                {Notifications.NOTIFY_ME, "{\"stationId\":2}", StationInfoActivity.class},
                {Notifications.NOTIFY_ME, "{\"id\":2}", null},
                {"OTHER", "", null}};
        for (Object[] c : cases) {
            List<Intent> started = launch("driver@example.com", "Charge-2024", (String) c[0], (String) c[1]);
            assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
            // MainActivity is always started first, so one start means no extra screen and two
            // starts mean the notification's screen also opened.
            assertEquals(c[0] + " " + c[1], c[2] == null ? 1 : 2, started.size());
            if (c[2] == null) continue;
            Intent next = started.get(1);
            assertEquals((String) c[0], ((Class<?>) c[2]).getName(), next.getComponent().getClassName());
            // The session screen gets the refId as sessionId and a flag marking that it was opened
            // from a notification.
            if (c[2] == ChargingSessionActivity.class) {
                assertEquals("9001", next.getStringExtra("sessionId"));
                assertTrue(next.getBooleanExtra("isNotification", false));
            }
            // The station id is read from the refId's JSON as an int.
            if (c[2] == StationInfoActivity.class) assertEquals(2, next.getIntExtra("stationId", 0));
        }
    }
}
