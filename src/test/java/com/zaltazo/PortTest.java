package com.zaltazo;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zaltazo.Class.Station;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import standin.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PortTest extends AppTestCase {

    /**
     * `activity` holds the screen built by the latest `launch()`, and `shown`, `refresh`,
     * `broadcast` checks and `reserve` all act on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PortActivity activity;

    /** Opens ZT-1001's port 1 (list position 0) with the extras built from the stand-in's station. */
    private PortActivity open() throws Exception {
        signIn();
        return launch();
    }

    private PortActivity launch() {
        // `portIntent` builds the extras for ZT-1001's first port, as described on `open()`.
        activity = Robolectric.buildActivity(PortActivity.class, portIntent(PortActivity.class)).setup().get();
        waitForReload();
        return activity;
    }

    private void waitForReload() {
        // A progress dialog that is null or hidden is taken to mean no load is in flight; this is
        // how `launch` and `refresh` wait for the server's answer.
        waitUntil(() -> Alert.progressDialog == null || !Alert.progressDialog.isShowing());
    }

    private void refresh() {
        // Calls the menu handler directly with a `RoboMenuItem`, which bypasses the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_refresh));
        waitForReload();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private StandInData.Port serverPort() {
        return server.port("ZT-1001", 1);
    }

    private void runningSession(String status) {
        // Adds a session for the signed-in user on station 1, port 1, with the account's mobile as
        // `idTag`. In the button table, this is what makes the port's transaction the user's own,
        // with the given status.
        StandInData.Session session = new StandInData.Session();
        session.sessionId = "9100";
        session.userId = server.data.account.userId;
        session.stationId = 1;
        session.portId = 1;
        session.status = status;
        session.idTag = server.data.account.mobile;
        session.startMillis = System.currentTimeMillis();
        server.data.sessions.add(session);
    }

    private void broadcast(String action, String referNo, Object portId, String value) {
        Intent intent = new Intent(PortActivity.class.getName()).setPackage(app.getPackageName()).putExtra("action", action).putExtra("referNo", referNo);
        // A non-null `portId` builds a `PORT_STATUS_UPDATE`-style intent with `value` as the
        // status; null builds a `PORT_UPDATE` with `value` as the ports JSON. `portId` must be an
        // `Integer`, or the `(int)` cast throws.
        if (portId != null) intent.putExtra("portId", (int) portId).putExtra("status", value);
        else intent.putExtra("ports", value);
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(Class<?> screen) {
        // Keeps only the broadcasts whose action is the given screen's class name, which is how
        // the app addresses each screen.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts()) {
            if (screen.getName().equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles the main looper so the button's click handler and any request it starts have begun
        // before the caller waits or asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void portScreenShowsDetailsAndReloadsPortsForOtherScreens() throws Exception {
        open();
        assertEquals("ZT-1001", activity.getSupportActionBar().getTitle().toString());
        assertEquals(String.format(activity.getString(R.string.port_n), 1), shown(R.id.textViewPortId));
        assertEquals(activity.getString(R.string.level_2), shown(R.id.textViewLevel));
        assertEquals("J1772", shown(R.id.textViewPortType));
        assertEquals(activity.getString(R.string.status_available), shown(R.id.textViewPortStatus));
        assertEquals(String.format(activity.getString(R.string.max_s_kw), "7.2"), shown(R.id.textViewPowerKWh));
        assertEquals(activity.getString(R.string.ac), shown(R.id.textViewPowerType));
        assertEquals("$", shown(R.id.textViewPricingCurrency));
        assertEquals("$0.35/kWh", shown(R.id.textViewPricingPrice));
        assertEquals(String.format(activity.getString(R.string.plus_s_fee), "$1.00"), shown(R.id.textViewPricingTransactionFee));
        // Opening the screen must send exactly one `PORT_UPDATE` to each of the three screens.
        // Each carries both of the station's ports, and the second is CCS1 and unavailable.
        for (Class<?> screen : new Class<?>[]{StationInfoActivity.class, ChargingSessionActivity.class, NearMeActivity.class}) {
            List<Intent> sent = broadcasts(screen);
            assertEquals(screen.getName(), 1, sent.size());
            assertEquals(AppConfig.PORT_UPDATE, sent.get(0).getStringExtra("action"));
            assertEquals("ZT-1001", sent.get(0).getStringExtra("referNo"));
            Station.Port[] ports = new Gson().fromJson(sent.get(0).getStringExtra("ports"), Station.Port[].class);
            assertEquals(2, ports.length);
            assertEquals("CCS1", ports[1].connectorName);
            assertEquals(AppConfig.UNAVAILABLE, ports[1].status);
        }
    }

    @Test
    public void pricingShowsUnitPlainPriceOrFree() throws Exception {
        open();
        // Each row is price, unit, expected price text (null means the free text) and expected
        // fee. For example, 2.5 with no unit shows "$2.50" without a "/unit" suffix, and a price
        // of 0 or -1 shows free with the fee dropping to "$0.00".
        Object[][] cases = {{2.5, "", "$2.50", "$1.00"}, {0.0, "kWh", null, "$0.00"}, {-1.0, "hr", null, "$0.00"}};
        for (Object[] c : cases) {
            serverPort().portPrice = (double) c[0];
            serverPort().portPriceUnit = (String) c[1];
            refresh();
            assertEquals(c[2] == null ? activity.getString(R.string.free) : c[2], shown(R.id.textViewPricingPrice));
            assertEquals(String.format(activity.getString(R.string.plus_s_fee), c[3]), shown(R.id.textViewPricingTransactionFee));
        }
    }

    @Test
    public void swipeAndReserveButtonsFollowThePortStatus() throws Exception {
        open();
        String start = activity.getString(R.string.swipe_to_start), stop = activity.getString(R.string.swipe_to_stop);
        String reserve = activity.getString(R.string.reserve_now), cancel = activity.getString(R.string.cancel_reservation);
        // status, reserved by (user id), own session status, swipe enabled, swipe text, reserve button (null = hidden), reserve enabled
        Object[][] cases = {
                {"Available", 0, null, true, start, reserve, true},
                {"Preparing", 0, null, true, start, null, false},
                {"Reserved", 101, null, true, start, cancel, true},
                {"Reserved", 202, null, false, start, cancel, false},
                {"Charging", 0, "Charging", true, stop, null, false},
                {"Charging", 0, "Finishing", false, stop, null, false},
                {"Finishing", 0, null, false, stop, null, false},
                {"Available", 0, "Preparing", false, activity.getString(R.string.connecting_), null, false},
                {"Unavailable", 0, null, false, start, null, false},
        };
        // Each row resets the port status and reservation and clears all sessions before
        // refreshing. A reservation id is set only when the row names a reserving user, so rows
        // with 0 leave it empty.
        for (Object[] c : cases) {
            String label = c[0] + " " + c[1] + " " + c[2];
            serverPort().status = (String) c[0];
            serverPort().reservedByUserId = (int) c[1];
            // In the expected results, user 101 behaves as the signed-in user's own reservation
            // (swipe and cancel enabled) and 202 as someone else's (both disabled).
            serverPort().reservationId = (int) c[1] > 0 ? "R-1" : "";
            server.data.sessions.clear();
            if (c[2] != null) runningSession((String) c[2]);
            refresh();
            TextView swipe = activity.findViewById(R.id.proSwipeButtonAction);
            assertEquals(label, c[3], swipe.isEnabled());
            assertEquals(label, c[4], swipe.getText().toString());
            TextView reserveButton = activity.findViewById(R.id.buttonReserveAction);
            // The reserve button is expected hidden wherever the row gives null, and its text and
            // enabled state are only checked when it is shown.
            assertEquals(label, c[5] != null, reserveButton.getVisibility() == View.VISIBLE);
            if (c[5] != null) {
                assertEquals(label, c[5], reserveButton.getText().toString());
                assertEquals(label, c[6], reserveButton.isEnabled());
            }
        }
    }

    @Test
    public void refreshWithoutSessionClosesTheScreen() throws Exception {
        // `User.clear()` ends the sign-in, so refresh must close the screen without sending a
        // request; the unchanged request count proves no request went out.
        open();
        int requests = server.mockWebServer().getRequestCount();
        com.zaltazo.Class.User.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nav_refresh));
        assertTrue(activity.isFinishing());
        assertEquals(requests, server.mockWebServer().getRequestCount());
    }

    @Test
    public void portBroadcastsUpdateOnlyThisPort() throws Exception {
        open();
        String available = activity.getString(R.string.status_available);
        // Status updates for port 2 or for another station leave the shown status alone, and one
        // for port 1 of ZT-1001 is applied.
        broadcast(AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 2, AppConfig.CHARGING);
        broadcast(AppConfig.PORT_STATUS_UPDATE, "ZT-1002", 1, AppConfig.CHARGING);
        assertEquals(available, shown(R.id.textViewPortStatus));
        broadcast(AppConfig.PORT_STATUS_UPDATE, "ZT-1001", 1, AppConfig.PREPARING);
        assertEquals(activity.getString(R.string.status_preparing), shown(R.id.textViewPortStatus));

        // The port object sets no price, and after the update the screen shows the free text. Its
        // active transaction flag and status make the swipe read "swipe to stop" and stay enabled,
        // while the screen stays open.
        Station.Port port = new Station.Port();
        port.id = 1;
        port.connectorName = "Type X";
        port.status = AppConfig.CHARGING;
        port.activeTransactionStatus = AppConfig.CHARGING;
        port.activeTransactionFlag = true;
        String ports = new Gson().toJson(new Station.Port[]{port});
        // The same ports JSON is sent first for ZT-1002, where it must be ignored, and then for
        // ZT-1001, where it replaces the type and status.
        broadcast(AppConfig.PORT_UPDATE, "ZT-1002", null, ports);
        assertEquals(activity.getString(R.string.status_preparing), shown(R.id.textViewPortStatus));
        broadcast(AppConfig.PORT_UPDATE, "ZT-1001", null, ports);
        assertEquals(activity.getString(R.string.status_charging), shown(R.id.textViewPortStatus));
        assertEquals("Type X", shown(R.id.textViewPortType));
        assertEquals(activity.getString(R.string.free), shown(R.id.textViewPricingPrice));
        TextView swipe = activity.findViewById(R.id.proSwipeButtonAction);
        assertEquals(activity.getString(R.string.swipe_to_stop), swipe.getText().toString());
        assertTrue(swipe.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void portScreensWithoutExtrasClose() {
        // `create()` alone is enough: both port screens must finish right away when the port
        // extras are absent.
        assertTrue(Robolectric.buildActivity(PortActivity.class, new Intent()).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(GuestPortActivity.class, new Intent()).create().get().isFinishing());
    }

    @Test
    public void reportIssueOpensContact() throws Exception {
        open();
        activity.findViewById(R.id.buttonReportIssue).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredSessionAlertsAndCloses() throws Exception {
        // The token is expired after sign-in but before launch, so the first load gets the expired
        // reply. The sign-in is dropped at once, but the screen stays open until the alert's OK is
        // pressed.
        signIn();
        server.data.account.token = "expired";
        launch();
        waitForDialog(activity.getString(R.string.session_expired));
        assertFalse(com.zaltazo.Class.User.session());
        assertFalse(activity.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Opens the reserve popup, picks the fourth expiry time (unless pick is false) and continues. */
    private void reserve(boolean pick) {
        // `pick` false leaves the expiry empty, which `reserveWithoutExpiryTimeAsksForOne` uses.
        activity.findViewById(R.id.buttonReserveAction).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView expiry = popup.findViewById(R.id.textViewExpiryTime);
        if (pick) {
            expiry.performClick();
            AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
            // The expiry picker lists 30 times; choosing item 3 must copy that item's text into
            // the expiry field.
            assertEquals(30, times.getListView().getCount());
            String item = times.getListView().getItemAtPosition(3).toString();
            shadowOf(times).clickOnItem(3);
            assertEquals(item, expiry.getText().toString());
        }
        popup.findViewById(R.id.buttonContinue).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void reserveNowAcceptedReservesThePort() throws Exception {
        // An accepted reservation marks the server port reserved by the account's user id and
        // mobile. The button turns into an enabled cancel button.
        open();
        TextView button = activity.findViewById(R.id.buttonReserveAction);
        assertEquals(activity.getString(R.string.reserve_now), button.getText().toString());
        reserve(true);
        waitUntil(() -> activity.getString(R.string.cancel_reservation).equals(button.getText().toString()));
        assertEquals(activity.getString(R.string.status_reserved), shown(R.id.textViewPortStatus));
        assertEquals(AppConfig.RESERVED, serverPort().status);
        assertEquals(server.data.account.userId, serverPort().reservedByUserId);
        assertEquals(server.data.account.mobile, serverPort().reservedByIdTag);
        assertTrue(button.isEnabled());
    }

    @Test
    public void reserveNowRepliesOtherThanAcceptedShowTheirAlert() throws Exception {
        open();
        StandInData.Station station = server.data.station("ZT-1001");
        // port status on the server, station takes reservations, station online, alert
        Object[][] cases = {
                {AppConfig.UNAVAILABLE, true, true, R.string.charger_unavailable_try_later},
                {AppConfig.CHARGING, true, true, R.string.port_already_occupied},
                {AppConfig.AVAILABLE, false, true, R.string.charger_rejected},
                {AppConfig.AVAILABLE, true, false, R.string.station_not_connected_to_server},
                {AppConfig.AVAILABLE, true, true, R.string.server_under_maintenance_try_later},
        };
        // Each row sets the server port status, whether the station accepts reservations, and
        // whether it is online. After reserving, the row's alert is expected, and after OK the
        // screen still shows available with no reservation id on the server.
        for (Object[] c : cases) {
            String state = c[0] + " " + c[1] + " " + c[2];
            serverPort().status = (String) c[0];
            station.reservation = (boolean) c[1];
            station.online = (boolean) c[2];
            // The replacement dispatcher upgrades every request to a WebSocket that answers any
            // message with a status of "Busy" and then closes with code 1000. Since this is the
            // last row, only this iteration is served by it.
            if ((int) c[3] == R.string.server_under_maintenance_try_later) { // a status the app does not list
                server.mockWebServer().setDispatcher(new Dispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest request) {
                        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                            @Override
                            public void onMessage(WebSocket socket, String text) {
                                socket.send("[3,\"1:RN\",{\"status\":\"Busy\"}]");
                                socket.close(1000, null);
                            }
                        });
                    }
                });
            }
            reserve(true);
            waitForDialog(activity.getString((int) c[3]));
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(state, activity.getString(R.string.status_available), shown(R.id.textViewPortStatus));
            assertEquals(state, "", serverPort().reservationId);
        }
    }

    @Test
    public void reserveWithoutExpiryTimeAsksForOne() throws Exception {
        // With no expiry time picked, Continue only shows a toast: the popup stays open and no
        // request is sent.
        open();
        int requests = server.mockWebServer().getRequestCount();
        reserve(false);
        assertEquals(activity.getString(R.string.select_expiry_time), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(requests, server.mockWebServer().getRequestCount());
    }

    private TextView openReservedPort() throws Exception {
        // The port is set reserved by user 101 with id R-77 before opening, so the button shows
        // cancel. Tapping it must ask for confirmation first.
        serverPort().status = AppConfig.RESERVED;
        serverPort().reservationId = "R-77";
        serverPort().reservedByUserId = 101;
        open();
        TextView button = activity.findViewById(R.id.buttonReserveAction);
        assertEquals(activity.getString(R.string.cancel_reservation), button.getText().toString());
        button.performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.do_you_want_to_cancel_reservation)));
        return button;
    }

    @Test
    public void cancelReservationAcceptedFreesThePort() throws Exception {
        // An accepted cancel shows the success alert and frees the port on the server. It sends
        // one `DELETE` to the reservation list, and the button reverts to "reserve now".
        TextView button = openReservedPort();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(activity.getString(R.string.reservation_cancelled_successfully));
        assertEquals(AppConfig.AVAILABLE, serverPort().status);
        assertEquals("", serverPort().reservationId);
        List<Intent> sent = broadcasts(ReservationListActivity.class);
        assertEquals(1, sent.size());
        assertEquals(AppConfig.DELETE, sent.get(0).getStringExtra("action"));
        waitUntil(() -> activity.getString(R.string.reserve_now).equals(button.getText().toString()));
        assertEquals(activity.getString(R.string.status_available), shown(R.id.textViewPortStatus));
    }

    @Test
    public void cancelReservationRejectedKeepsIt() throws Exception {
        openReservedPort();
        // Changing the server's reservation id after the screen loaded R-77 makes the ids differ,
        // and the cancel is expected to be rejected. The port stays reserved and nothing is sent
        // to the reservation list.
        serverPort().reservationId = "R-78";
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(activity.getString(R.string.cancel_reservation_rejected));
        assertEquals(AppConfig.RESERVED, serverPort().status);
        assertTrue(broadcasts(ReservationListActivity.class).isEmpty());
        assertEquals(activity.getString(R.string.status_reserved), shown(R.id.textViewPortStatus));
    }
}
