/*
 * Robolectric tests for the dialogs in Alert and what their buttons do. Each test opens the
 * activities it needs, raises an alert directly or through a screen that gets an expired token,
 * and presses the positive button. It then checks which activities finish, whether the User
 * session is cleared, which store intent starts, or which dialog fills the shared progressDialog
 * slot.
 */
package com.zaltazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zaltazo.Class.User;
import com.zaltazo.Utils.Alert;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the queued main-looper work, so the button's effects are visible to the asserts
        // that follow.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionExpiredAlertClosesItsScreen() throws Exception {
        signIn();
        // Expiring the token after signIn makes ChargingSessionActivity's own request raise the
        // dialog.
        User.token = "expired";
        ChargingSessionActivity session = open(ChargingSessionActivity.class);
        waitForDialog(context.getString(R.string.session_expired));
        // The screen stays open until OK is pressed.
        assertFalse(session.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.isFinishing());
    }

    @Test
    public void logoutAlertClearsUser() throws Exception {
        signIn();
        Alert.alertOkButtonWithLogout(open(MainActivity.class), "Title", "Signed out");
        // dialogText lists the title, the message and the button label, each followed by a
        // newline.
        assertEquals("Title\nSigned out\n" + context.getString(R.string.ok) + "\n", dialogText());
        assertTrue(User.session());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(User.session());
        assertEquals("", User.token);
    }

    @Test
    public void rfidOrderSuccessClosesRequestRfid() {
        RequestRFIDActivity request = open(RequestRFIDActivity.class);
        MainActivity main = open(MainActivity.class);
        Alert.alertRFIDRequestSuccess(main, "ORD-42");
        assertTrue(dialogText().contains(context.getString(R.string.order_id) + "\nORD-42"));
        // The alert is shown on MainActivity, yet OK finishes RequestRFIDActivity and leaves
        // MainActivity open.
        assertFalse(request.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(request.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedUpdateOpensStoreAndClosesApp() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (boolean storeInstalled : new boolean[]{false, true}) {
            MainActivity main = open(MainActivity.class);
            PreLoginActivity preLogin = open(PreLoginActivity.class);
            // checkActivities(true) makes startActivity throw when no activity can take the
            // intent, so the first round covers a missing store app.
            application.checkActivities(!storeInstalled);
            Alert.alertForceToUpdateApp(preLogin);
            assertTrue(dialogText().contains(String.format(context.getString(R.string.new_version_of_s_available_on_store), context.getString(R.string.app_name))));
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(main.isFinishing());
            // In both rounds OK finishes every open activity, not just the one showing the alert.
            assertTrue(preLogin.isFinishing());
        }
        // The next recorded start must be a view intent for the market details link of this
        // package.
        Intent store = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.zaltazo"), store.getData());
    }

    @Test
    public void progressAndConnectingProgressShareOneSlot() {
        MainActivity main = open(MainActivity.class);
        Alert.showProgress(main);
        AlertDialog progress = Alert.progressDialog;
        assertTrue(progress.isShowing());
        Alert.showConnectingProgress(main);
        // The connecting dialog replaces the one already in progressDialog, so hideProgress only
        // reaches the newest dialog.
        assertFalse(progress.isShowing());
        assertTrue(Alert.progressDialog.isShowing());
        Alert.hideProgress();
        assertFalse(Alert.progressDialog.isShowing());
    }
}
