/*
 * Exercises GuestFormActivity, where a guest enters contact and card details to pre-authorise a
 * charge on ZT-1001 port 1. Before each test a device token is set and the form is opened with
 * minimal station and port JSON. Helpers type into fields, pick the first month or year from a
 * list dialog, submit, and press dialog buttons. The tests check the order of field validation
 * messages, the alert that each server-side pre-authorisation result shows, and an approved start
 * that stores the guest's details and closes the form.
 */
package com.zaltazo;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaltazo.Class.Guest;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.StandInData;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuestFormTest extends AppTestCase {

    /**
     * A ten-digit number the form accepts; it is also set as a session idTag and as the account's
     * mobile to trigger the in-use and already-registered alerts.
     */
    private static final String PHONE = "4155550199";
    private final Application app = RuntimeEnvironment.getApplication();
    private GuestFormActivity form;

    @Before
    public void openForm() {
        // The server records this token on the guest's session, which the approved test checks.
        AppConfig.DEVICE_TOKEN = "guest-device-1";
        Intent intent = new Intent(app, GuestFormActivity.class).putExtra("stationShort", "{\"stationId\":1,\"referNo\":\"ZT-1001\"}").putExtra("port", "{\"id\":1}");
        form = Robolectric.buildActivity(GuestFormActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** Opens a picker (month or year) and picks its first item. */
    private void pickFirst(int id) {
        // The click opens a list dialog, so the latest dialog is that picker.
        form.findViewById(id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    private void fill() {
        type(R.id.editTextPhone, PHONE);
        type(R.id.editTextEmail, "guest@example.com");
        type(R.id.editTextAddress, "1 Bay Street");
        type(R.id.editTextZipCode, "94105");
        type(R.id.editTextCardNumber, "4111111111111111");
        type(R.id.editTextCVV, "123");
        pickFirst(R.id.textViewMonth);
        pickFirst(R.id.textViewYear);
    }

    private void submit() {
        form.findViewById(R.id.buttonContinue).performClick();
    }

    /**
     * The alerts here are framework AlertDialogs, unlike the AppCompat pickers; idling afterwards
     * lets the click's effects run.
     */
    private static void press(int button) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fieldChecksInOrderThenPreAuthorisation() {
        // Each row gives the snackbar expected on submit, the field to fix, and the next value.
        // Each field first reports being empty and then being invalid, as "41555" turns
        // enter_mobile into invalid_mobile. A 12-digit card passes where an 11-digit one fails,
        // and the address is never reported.
        Object[][] steps = {
                {R.string.enter_mobile, R.id.editTextPhone, "41555"},
                {R.string.invalid_mobile, R.id.editTextPhone, PHONE},
                {R.string.enter_email_id, R.id.editTextEmail, "guest@"},
                {R.string.enter_valid_email_id, R.id.editTextEmail, "guest@example.com"},
                {R.string.enter_zipcode, R.id.editTextZipCode, "9410"},
                {R.string.enter_valid_zipcode, R.id.editTextZipCode, "94105"},
                {R.string.enter_card_number, R.id.editTextCardNumber, "41111111111"},
                {R.string.invalid_card_number, R.id.editTextCardNumber, "411111111111"},
                {R.string.select_month, R.id.textViewMonth, null},
                {R.string.select_year, R.id.textViewYear, null}};
        for (Object[] step : steps) {
            submit();
            GuestTest.waitForSnackbar(form, app.getString((Integer) step[0]));
            // A null value means the field is set by picking from its dialog rather than by
            // typing.
            if (step[2] == null) pickFirst((Integer) step[1]);
            else type((Integer) step[1], (String) step[2]);
        }
        // The first items are month 01 and the current year.
        assertEquals("01", ((TextView) form.findViewById(R.id.textViewMonth)).getText().toString());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), ((TextView) form.findViewById(R.id.textViewYear)).getText().toString());
    }

    @Test
    public void eachPreAuthorisationMessageHasItsAlert() {
        // Both screens are opened first so the final registered-number alert can be shown to close
        // them as well.
        GuestActivity search = Robolectric.buildActivity(GuestActivity.class).setup().get();
        GuestStationInfoActivity station = Robolectric.buildActivity(GuestStationInfoActivity.class, new Intent().putExtra("stationId", 1)).setup().get();
        fill();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no network, submit shows only the no-internet snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit();
        GuestTest.waitForSnackbar(form, app.getString(R.string.no_internet_connection));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        StandInData.Port port = server.port("ZT-1001", 1);
        StandInData.Session other = new StandInData.Session();
        other.sessionId = "8002";
        other.idTag = PHONE;
        other.stationId = 2;
        other.portId = 1;
        // Each state is applied on top of a baseline reset in the loop and pairs by index with the
        // message below. The empty first state checks the failure shown for the baseline reply.
        Runnable[] states = {
                () -> { },
                () -> port.id = 9,
                () -> port.status = AppConfig.CHARGING,
                () -> server.data.sessions.add(other),
                () -> StandInServer.worldPayErrorCode = 1002,
                () -> StandInServer.worldPayErrorCode = 1001,
                () -> port.status = AppConfig.RESERVED,
                () -> port.status = AppConfig.UNAVAILABLE,
                () -> server.data.account.mobile = PHONE};
        int[] messages = {R.string.preauthorization_failed, R.string.invalid_station_id, R.string.station_already_inuse,
                R.string.phone_number_already_inuse, R.string.reversal_has_been_initiated, R.string.reversal_failed,
                R.string.port_reserved, R.string.port_not_available, R.string.phone_number_already_registered_login_to_proceed};
        for (int i = 0; i < states.length; i++) {
            port.id = 1;
            port.status = AppConfig.AVAILABLE;
            StandInServer.worldPayErrorCode = 0;
            server.data.sessions.clear();
            states[i].run();
            submit();
            // The progress dialog is up while the request runs and must be gone once the alert
            // shows.
            assertTrue(Alert.progressDialog.isShowing());
            waitForDialog(app.getString(messages[i]) + "\n");
            assertFalse(Alert.progressDialog.isShowing());
            // The last alert, for an already-registered number, is left open so both of its
            // buttons can be tested.
            if (i == states.length - 1) break;
            press(DialogInterface.BUTTON_POSITIVE);
            // Pressing the positive button closes the alert and leaves no dialog showing.
            assertEquals("", dialogText());
        }
        assertTrue(dialogText().contains(app.getString(R.string.cancel)));
        // Cancel keeps the form open.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        submit();
        waitForDialog(app.getString(messages[states.length - 1]) + "\n");
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the registered-number alert closes the form and both screens opened before
        // it.
        assertTrue(form.isFinishing());
        assertTrue(station.isFinishing());
        assertTrue(search.isFinishing());
    }

    @Test
    public void approvedPreAuthorisationStartsChargingAndClosesOnPortUpdate() {
        // This static flag makes the server approve the payment.
        StandInServer.approvePayments = true;
        fill();
        // A port update for port 2 must not close the form, which is for port 1.
        app.sendBroadcast(new Intent(GuestFormActivity.class.getName()).putExtra("action", AppConfig.PORT_STATUS_UPDATE).putExtra("referNo", "ZT-1001").putExtra("portId", 2));
        shadowOf(getMainLooper()).idle();
        assertFalse(form.isFinishing());
        submit();
        waitUntil(form::isFinishing);
        // Approval leaves port 1 charging with a running session that holds the guest's token and
        // phone number.
        assertEquals(AppConfig.CHARGING, server.port("ZT-1001", 1).status);
        StandInData.Session session = server.data.runningSession(1, 1);
        assertEquals("guest-device-1", session.deviceToken);
        assertEquals(PHONE, session.idTag);
        // The form copies the entered details into the Guest static fields.
        assertEquals(PHONE, Guest.mobile);
        assertEquals("guest@example.com", Guest.email);
        assertEquals("94105", Guest.zipCode);
    }
}
