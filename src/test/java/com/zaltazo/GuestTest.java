package com.zaltazo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zaltazo.Class.Guest;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.StationShort;
import com.zaltazo.Utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInData;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuestTest extends AppTestCase {

    /**
     * Used as the guest session's `idTag`; the session screen is expected to copy it into
     * `Guest.mobile` once the session is found by device token.
     */
    private static final String PHONE = "4155550199";
    private static final String STATION = "{\"stationId\":1,\"referNo\":\"ZT-1001\",\"level\":\"LEVEL 2\",\"chagerType\":\"AC\",\"capacity\":\"7.2\",\"currencyCode\":\"USD\",\"currencySymbol\":\"&#36;\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void guestDevice() {
        AppConfig.DEVICE_TOKEN = "guest-device-1";
    }

    /**
     * Formats a string resource with arguments; for example, `s(R.string.port_n, 1)` gives the
     * same text the port screen puts in its port id view.
     */
    private String s(int id, Object... args) {
        return app.getString(id, args);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the app to start the given screen, skipping others, and returns its intent. */
    private Intent started(Class<?> screen) {
        // A one-element array lets the lambda keep the last intent it popped. Each poll removes
        // one intent from the started-activity queue, so intents for other screens that were
        // queued before the wanted one are consumed and dropped, and polling stops at the first
        // one whose component matches `screen`.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && new ComponentName(app, screen).equals(next[0].getComponent()));
        return next[0];
    }

    /** Waits (advancing the clock for the snackbar animations) until the screen shows the message, then taps OK. */
    static void waitForSnackbar(Activity a, String message) {
        // Each poll advances the main looper by 200 ms so the snackbar's show animation can
        // progress. The trailing "\n" requires the message to end a line of screen text, so a
        // longer text that merely starts with it does not count.
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return screenText(a).contains(message + "\n");
        });
        // The action button is looked up from the decor view rather than the content view. The
        // one-second idle after the tap lets the hide animation finish before the check that the
        // message is gone.
        a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screenText(a).contains(message + "\n"));
    }

    private void offline() {
        // With no active network info, the app's connectivity check sees no connection; this stays
        // in effect for the rest of the test and backs every "no internet" expectation that
        // follows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private StandInData.Session guestSession() {
        StandInData.Session session = new StandInData.Session();
        session.sessionId = "8001";
        session.deviceToken = AppConfig.DEVICE_TOKEN;
        session.idTag = PHONE;
        session.stationId = session.portId = 1;
        session.status = AppConfig.CHARGING;
        session.startMillis = System.currentTimeMillis() - 600000;
        server.data.sessions.add(session);
        server.port("ZT-1001", 1).status = AppConfig.CHARGING;
        return session;
    }

    private void send(Class<?> screen, String action, String referNo, int portId, String status, String ports) {
        // The broadcast action is the receiving screen's class name and is restricted to the app's
        // package. "portId" is always put, so the `PORT_UPDATE` calls send 0 and the screen must
        // pick the port out of "ports" instead.
        app.sendBroadcast(new Intent(screen.getName()).setPackage(app.getPackageName()).putExtra("action", action)
                .putExtra("referNo", referNo).putExtra("portId", portId).putExtra("status", status).putExtra("ports", ports));
        // `idle()` delivers the broadcast on the main looper so the caller can assert right after
        // `send` returns.
        shadowOf(getMainLooper()).idle();
    }

    private static void swipeAndConfirm(Activity a, int button) {
        View[] swiped = new View[1];
        // Waits until the swipe view exists and is enabled before swiping. The 100 ms idle
        // afterwards lets the confirmation dialog appear, and `button` then picks
        // `BUTTON_NEGATIVE` to back out or `BUTTON_POSITIVE` to go ahead.
        waitUntil(() -> (swiped[0] = a.findViewById(R.id.proSwipeButtonAction)) != null && swiped[0].isEnabled());
        swipe(swiped[0]);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // region GuestActivity

    private GuestActivity guest() {
        // `setup()` takes the activity through create, start and resume, so the screen's first
        // load has already been started when this returns.
        return Robolectric.buildActivity(GuestActivity.class).setup().get();
    }

    private void search(GuestActivity a, String id) {
        ((TextView) a.findViewById(R.id.editTextStationId)).setText(id);
        // An empty id is also sent through here, which covers the empty-input snackbar in
        // `searchErrors`.
        a.findViewById(R.id.buttonSearchStationByID).performClick();
    }

    private void scan(GuestActivity a, String code) {
        // The camera is granted first so the button opens the scanner directly instead of asking
        // for permission. The scanner result is then fed back under the "result" extra, as a
        // finished scan would return it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.buttonQRScanner).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(AppConfig.QR_SCANNER_REQUEST_CODE, scanner.requestCode);
        shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    @Test
    public void typedStationIdOpensStationInfo() {
        // ZT-1001 is expected to resolve to stationId 1, and the started intent is reused to open
        // the info screen and check its id line.
        search(guest(), "ZT-1001");
        Intent intent = started(GuestStationInfoActivity.class);
        assertEquals(1, intent.getIntExtra("stationId", 0));
        Activity info = Robolectric.buildActivity(GuestStationInfoActivity.class, intent).setup().get();
        assertTrue(screenText(info).contains(s(R.string.screen_station_id_d, 1)));
    }

    @Test
    public void scannedQrCodeAfterCameraPermissionOpensStationInfo() {
        GuestActivity a = guest();
        // The camera is not granted yet, so the tap must ask for it. `requestPermissions` shows up
        // both as a requested permission and as a started-for-result intent carrying
        // `CAMERA_ACCESS_PERMISSIONS_REQUEST`.
        a.findViewById(R.id.buttonQRScanner).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(AppConfig.CAMERA_ACCESS_PERMISSIONS_REQUEST, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Granting the permission and calling the result callback by hand simulates the user
        // accepting, after which the scanner must be launched.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(AppConfig.CAMERA_ACCESS_PERMISSIONS_REQUEST, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QRCodeScannerActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The reference at the end of the scanned URL, ZT-1002, is expected to open the info
        // screen for stationId 2.
        scan(a, "https://zaltazo.example/station/ZT-1002");
        assertEquals(2, started(GuestStationInfoActivity.class).getIntExtra("stationId", 0));
    }

    @Test
    public void searchErrors() {
        GuestActivity a = guest();
        // An empty search gives a snackbar rather than a request. An unknown typed id gives a
        // dialog with `invalid_station_id_or_name`, while an unknown scanned id uses the different
        // `invalid_station_id` text.
        search(a, "");
        waitForSnackbar(a, s(R.string.enter_station_id_or_name));
        search(a, "ZT-9999");
        waitForDialog(s(R.string.invalid_station_id_or_name) + "\n");
        ShadowDialog.getLatestDialog().dismiss();
        scan(a, "https://zaltazo.example/station/ZT-9999");
        waitForDialog(s(R.string.invalid_station_id) + "\n");
        ShadowDialog.getLatestDialog().dismiss();
        // A URL ending in "/" carries no reference and is reported as an invalid QR code.
        scan(a, "https://zaltazo.example/station/");
        waitForSnackbar(a, s(R.string.invalid_QR_code));
        // Once offline, a typed search gives the connectivity snackbar. The camera is still
        // granted from the earlier `scan` calls, so the missing scanner launch can only come from
        // the connectivity check.
        offline();
        search(a, "ZT-1001");
        waitForSnackbar(a, s(R.string.no_internet_connection));
        a.findViewById(R.id.buttonQRScanner).performClick();
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
        Intent next;
        // Drains every started activity left in the queue and checks that no step in this test
        // opened the station info screen.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(new ComponentName(app, GuestStationInfoActivity.class).equals(next.getComponent()));
        }
    }

    @Test
    public void guestSessionInProgressOpensChargingSession() {
        // With a guest session already charging on the server for this device, opening the guest
        // home is expected to move on to the session screen.
        guestSession();
        guest();
        started(GuestChargingSessionActivity.class);
    }

    // endregion

    // region GuestPortActivity

    private GuestPortActivity port(String status) {
        // The port extra carries the `status` passed in, but the screen reloads the port from the
        // server. Its broadcast of refreshed ports to `GuestStationInfoActivity` is what the wait
        // uses to detect that the reload finished.
        Intent intent = new Intent(app, GuestPortActivity.class).putExtra("position", 0).putExtra("stationShort", STATION)
                .putExtra("port", "{\"id\":1,\"connectorName\":\"J1772\",\"connectorType\":\"SAE-J1772\",\"portPrice\":0.35,\"portPriceUnit\":\"kWh\",\"status\":\"" + status + "\"}");
        GuestPortActivity a = Robolectric.buildActivity(GuestPortActivity.class, intent).setup().get();
        waitUntil(() -> broadcasts().stream().anyMatch(i -> i.getAction().equals(GuestStationInfoActivity.class.getName())));
        return a;
    }

    @Test
    public void portDetailsReloadAndSwipeToStartOpensForm() {
        GuestPortActivity a = port(AppConfig.UNAVAILABLE);
        assertEquals(s(R.string.status_available), text(a, R.id.textViewPortStatus));
        String shown = screenText(a);
        for (String expected : new String[]{s(R.string.port_n, 1), s(R.string.level_2), "J1772", s(R.string.max_s_kw, "7.2"), s(R.string.ac), "$0.35/kWh", s(R.string.plus_s_processing_fee, "$1.00"), s(R.string.swipe_to_start)}) {
            assertTrue(expected, shown.contains(expected + "\n"));
        }
        // The reload is relayed as a `PORT_UPDATE` carrying the station's full port list, where
        // the second port is unavailable on the server.
        Intent reload = broadcasts().stream().filter(i -> i.getAction().equals(GuestStationInfoActivity.class.getName())).findFirst().get();
        assertEquals(AppConfig.PORT_UPDATE, reload.getStringExtra("action"));
        assertEquals("ZT-1001", reload.getStringExtra("referNo"));
        Station.Port[] ports = new Gson().fromJson(reload.getStringExtra("ports"), Station.Port[].class);
        assertEquals(AppConfig.UNAVAILABLE, ports[1].status);

        // Swiping on an available port opens the form, and the port handed over has the reloaded
        // status (available), not the extra's unavailable.
        View swipeButton = a.findViewById(R.id.proSwipeButtonAction);
        swipe(swipeButton);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent form = started(GuestFormActivity.class);
        assertEquals(1, new Gson().fromJson(form.getStringExtra("stationShort"), StationShort.class).stationId);
        Station.Port port = new Gson().fromJson(form.getStringExtra("port"), Station.Port.class);
        assertEquals(1, port.id);
        assertEquals(AppConfig.AVAILABLE, port.status);
    }

    @Test
    public void swipeToStopAfterConfirmStopsTheGuestSession() {
        StandInData.Session session = guestSession();
        // `Guest.mobile` is set to the session's `idTag` before the screen opens, and the swipe
        // then reads "swipe to stop".
        Guest.mobile = PHONE;
        GuestPortActivity a = port(AppConfig.CHARGING);
        assertEquals(s(R.string.swipe_to_stop), text(a, R.id.proSwipeButtonAction));
        // Backing out must leave the session open (`endMillis` still 0). Confirming must end it on
        // the server, free the port there, and finally show the port as available on screen.
        swipeAndConfirm(a, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, session.endMillis);
        swipeAndConfirm(a, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> server.port("ZT-1001", 1).status.equals(AppConfig.AVAILABLE));
        assertTrue(session.endMillis > 0);
        waitUntil(() -> text(a, R.id.textViewPortStatus).equals(s(R.string.status_available)));
    }

    @Test
    public void portRefreshAndBroadcasts() {
        GuestPortActivity a = port(AppConfig.AVAILABLE);
        // A status for port 2 of the same station is ignored, and one for port 1 is applied. A
        // `PORT_UPDATE` for another station is ignored, and one for this station picks the entry
        // with id 1 even when it is not first in the array.
        send(GuestPortActivity.class, AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 2, AppConfig.CHARGING, null);
        assertEquals(s(R.string.status_available), text(a, R.id.textViewPortStatus));
        send(GuestPortActivity.class, AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 1, AppConfig.RESERVED, null);
        assertEquals(s(R.string.status_reserved), text(a, R.id.textViewPortStatus));
        send(GuestPortActivity.class, AppConfig.PORT_UPDATE, "ZT-1002", 0, null, "[{\"id\":1,\"status\":\"Charging\"}]");
        assertEquals(s(R.string.status_reserved), text(a, R.id.textViewPortStatus));
        send(GuestPortActivity.class, AppConfig.PORT_UPDATE, "ZT-1001", 0, null, "[{\"id\":2,\"status\":\"Charging\"},{\"id\":1,\"status\":\"Preparing\"}]");
        assertEquals(s(R.string.status_preparing), text(a, R.id.textViewPortStatus));

        // Refresh reads the server again, so a fault set there shows up; offline, refresh only
        // shows the connectivity snackbar.
        server.port("ZT-1001", 1).status = AppConfig.FAULTED;
        shadowOf(a).clickMenuItem(R.id.nav_refresh);
        waitUntil(() -> text(a, R.id.textViewPortStatus).equals(s(R.string.status_faulted)));
        offline();
        shadowOf(a).clickMenuItem(R.id.nav_refresh);
        waitForSnackbar(a, s(R.string.no_internet_connection));
        // With an empty device token and still offline, refresh closes the screen at once, so the
        // test expects the token check to come before the network check.
        AppConfig.DEVICE_TOKEN = "";
        shadowOf(a).clickMenuItem(R.id.nav_refresh);
        assertTrue(a.isFinishing());

        AppConfig.DEVICE_TOKEN = "guest-device-1";
        // A second screen opened from the same intent is expected to close when it receives
        // `CHARGING_IN_PROGRESS` for its port.
        GuestPortActivity other = Robolectric.buildActivity(GuestPortActivity.class, a.getIntent()).setup().get();
        send(GuestPortActivity.class, AppConfig.CHARGING_IN_PROGRESS, "ZT-1001", 1, null, null);
        assertTrue(other.isFinishing());
    }

    // endregion

    // region GuestChargingSessionActivity

    private GuestChargingSessionActivity session() {
        // Built without extras, so the screen has to find the guest session on its own, through
        // the device token set in `guestDevice`.
        return Robolectric.buildActivity(GuestChargingSessionActivity.class).setup().get();
    }

    @Test
    public void guestSessionByDeviceTokenStaysLive() {
        guestSession();
        GuestChargingSessionActivity a = session();
        waitUntil(() -> text(a, R.id.textViewStatus).equals(s(R.string.status_charging)));
        assertEquals(": ZT-1001", text(a, R.id.textViewStationID));
        assertEquals(": Elm Street Garage", text(a, R.id.textViewStationName));
        assertTrue(Guest.charging);
        assertEquals(PHONE, Guest.mobile);
        // A finishing status for port 2 leaves `Guest.charging` set. For port 1, it updates the
        // live status and clears the flag, and a `PORT_UPDATE` marking port 1 as charging sets the
        // flag again.
        send(GuestChargingSessionActivity.class, AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 2, AppConfig.FINISHING, null);
        assertTrue(Guest.charging);
        send(GuestChargingSessionActivity.class, AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 1, AppConfig.FINISHING, null);
        assertEquals(s(R.string.status_finishing), text(a, R.id.textViewLiveStatus));
        assertFalse(Guest.charging);
        send(GuestChargingSessionActivity.class, AppConfig.PORT_UPDATE, "ZT-1001", 0, null, "[{\"id\":1,\"status\":\"Charging\"}]");
        assertEquals(s(R.string.status_charging), text(a, R.id.textViewStatus));
        assertTrue(Guest.charging);
        // An action the screen does not handle closes it.
        send(GuestChargingSessionActivity.class, "Other", "ZT-1001", 1, null, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void stopThenRefreshShowsLastSessionCompleted() throws InterruptedException {
        StandInData.Session session = guestSession();
        GuestChargingSessionActivity a = session();
        // Confirming the stop must end the session on the server. The wait also needs the screen's
        // own `PORT_UPDATE` broadcast, after which the status reads completed and `Guest.charging`
        // is false.
        swipeAndConfirm(a, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> session.endMillis > 0 && broadcasts().stream().anyMatch(i -> i.getAction().equals(GuestChargingSessionActivity.class.getName()) && AppConfig.PORT_UPDATE.equals(i.getStringExtra("action"))));
        shadowOf(getMainLooper()).idle();
        assertEquals(s(R.string.status_completed), text(a, R.id.textViewStatus));
        assertFalse(Guest.charging);
        // Before a refresh, a charging status broadcast still sets `Guest.charging`. After refresh
        // reloads the ended session, the same broadcast changes neither the status text nor the
        // flag.
        send(GuestChargingSessionActivity.class, AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 1, AppConfig.CHARGING, null);
        assertTrue(Guest.charging);
        a.findViewById(R.id.imageButtonRefresh).performClick();
        waitUntil(() -> a.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals(s(R.string.status_completed), text(a, R.id.textViewStatus));
        assertFalse(Guest.charging);
        send(GuestChargingSessionActivity.class, AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 1, AppConfig.CHARGING, null);
        assertEquals(s(R.string.status_completed), text(a, R.id.textViewStatus));
        assertFalse(Guest.charging);
        boolean byId = false;
        // Reads back every recorded request. The loop is bounded by the count because
        // `takeRequest` blocks, and the check needs at least one request to have fetched session
        // 8001 by id.
        for (int i = server.mockWebServer().getRequestCount(); i > 0; i--) {
            byId |= server.mockWebServer().takeRequest().getPath().startsWith("/api/guest/charging-sessions/8001");
        }
        assertTrue(byId);
    }

    @Test
    public void guestSessionNotFoundOfflineAndServerDown() throws Exception {
        // No session exists on the server, so the screen shows the not-found error. Refresh after
        // shutdown shows the server failure. Offline, "try again" shows the connectivity error
        // without any wait.
        GuestChargingSessionActivity a = session();
        waitUntil(() -> text(a, R.id.textViewErrorTitle).equals(s(R.string.item_not_found_in_charging_session)));
        server.shutdown();
        a.findViewById(R.id.imageButtonRefresh).performClick();
        waitUntil(() -> text(a, R.id.textViewErrorTitle).equals(s(R.string.server_failed)));
        offline();
        a.findViewById(R.id.buttonTryAgain).performClick();
        assertEquals(s(R.string.no_internet_connection), text(a, R.id.textViewErrorTitle));
    }

    // endregion
}
