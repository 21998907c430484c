package com.zaltazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zaltazo.Class.User;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;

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

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void guestFormSnackbarProgressOkAlertAndGuestToLogin() {
        GuestActivity search = open(GuestActivity.class);
        GuestStationInfoActivity station = open(GuestStationInfoActivity.class, new Intent().putExtra("stationId", 1));
        AppConfig.DEVICE_TOKEN = "device-token";
        GuestFormActivity form = open(GuestFormActivity.class, new Intent()
                .putExtra("stationShort", "{\"stationId\":1,\"referNo\":\"ZT-1001\"}").putExtra("port", "{\"id\":1}"));
        form.findViewById(R.id.buttonContinue).performClick();
        waitUntil(() -> screenText(form).contains(context.getString(R.string.enter_mobile)));
        form.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> !screenText(form).contains(context.getString(R.string.enter_mobile)));

        type(form, R.id.editTextPhone, "4155550199");
        type(form, R.id.editTextEmail, "guest@example.com");
        type(form, R.id.editTextZipCode, "94105");
        type(form, R.id.editTextCardNumber, "4111111111111111");
        type(form, R.id.textViewMonth, "January");
        type(form, R.id.textViewYear, "2031");
        form.findViewById(R.id.buttonContinue).performClick();
        AlertDialog progress = Alert.progressDialog;
        assertTrue(progress.isShowing());
        waitForDialog(context.getString(R.string.preauthorization_failed));
        assertFalse(progress.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", dialogText());
        assertFalse(form.isFinishing());

        type(form, R.id.editTextPhone, server.data.account.mobile);
        String login = context.getString(R.string.phone_number_already_registered_login_to_proceed);
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            form.findViewById(R.id.buttonContinue).performClick();
            waitForDialog(login);
            press(button);
            boolean closed = button == DialogInterface.BUTTON_POSITIVE;
            assertEquals(closed, form.isFinishing());
            assertEquals(closed, station.isFinishing());
            assertEquals(closed, search.isFinishing());
        }
    }

    @Test
    public void sessionExpiredAlertClosesItsScreen() throws Exception {
        signIn();
        User.token = "expired";
        ChargingSessionActivity session = open(ChargingSessionActivity.class);
        waitForDialog(context.getString(R.string.session_expired));
        assertFalse(session.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.isFinishing());
    }

    @Test
    public void logoutAlertClearsUser() throws Exception {
        signIn();
        Alert.alertOkButtonWithLogout(open(MainActivity.class), "Title", "Signed out");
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
        assertFalse(request.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(request.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedUpdateOpensStoreAndClosesApp() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        MainActivity main = open(MainActivity.class);
        PreLoginActivity preLogin = open(PreLoginActivity.class);
        for (boolean storeInstalled : new boolean[]{false, true}) {
            application.checkActivities(!storeInstalled);
            Alert.alertForceToUpdateApp(preLogin);
            assertTrue(dialogText().contains(String.format(context.getString(R.string.new_version_of_s_available_on_store), context.getString(R.string.app_name))));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(storeInstalled, main.isFinishing());
            assertEquals(storeInstalled, preLogin.isFinishing());
        }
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
        assertFalse(progress.isShowing());
        assertTrue(Alert.progressDialog.isShowing());
        Alert.hideProgress();
        assertFalse(Alert.progressDialog.isShowing());
    }
}
