/*
 * Tests starting a charge from the port screen and stopping it from the charging session screen,
 * under Robolectric. The app talks to a StandInServer and, for OCPP messages, to a MockWebServer
 * socket. Every test signs in first. Cases that loop call restart, so one case's changes to the
 * server data never reach the next. Each case either changes the server after the screen loads and
 * waits for the alert it expects, or moves the main looper's clock to see the wait for a reply run
 * out.
 */
package com.zaltazo;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.StandInData;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * server, signIn, waitUntil, swipe, broadcasts, dialogText, waitForDialog and portIntent come from
 * AppTestCase.
 */
public class StartStopTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own socket
     * server. fakeOcpp starts it and stopOcpp shuts it down.
     */
    private final MockWebServer ocpp = new MockWebServer();

    @Before
    public void signInDriver() throws IOException {
        signIn();
    }

    @After
    public void stopOcpp() throws IOException {
        ocpp.shutdown();
    }

    /** A fresh stand-in server in its sample state, with the driver signed in. */
    private void restart() throws IOException {
        // The old server is shut down before a new one starts, and signIn runs again so the app
        // holds the new server's account.
        server.shutdown();
        server = StandInServer.start();
        server.pointApp();
        signIn();
    }

    /** Points the app at an OCPP socket that answers every call with status, or stays silent (null). */
    private void fakeOcpp(String status) throws IOException {
        ocpp.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                // With no status the message is never answered, so the app is left waiting until
                // its own timeout.
                if (status == null) return;
                // An OCPP CALLRESULT frame, message type 3, always under the unique id "1"
                // whatever id the request used.
                socket.send("[3,\"1\",{\"status\":\"" + status + "\"}]");
                // Closed as the stand-in closes, so no socket outlives the test and fails later.
                socket.close(1000, null);
            }
        }));
        // Port 0 lets the system pick a free port on loopback.
        ocpp.start(InetAddress.getLoopbackAddress(), 0);
        // The app reads its socket address from this static field, so it must be set before the
        // swipe.
        AppConfig.WS_URL = "ws://" + ocpp.getHostName() + ":" + ocpp.getPort() + "/ocpp";
    }

    /** Opens ZT-1001 port 1 with the extras the station screen gives and waits for its ports. */
    private PortActivity openPort() {
        PortActivity activity = Robolectric.buildActivity(PortActivity.class, portIntent(PortActivity.class)).setup().get();
        // The progress dialog closes once the port's data has arrived.
        waitUntil(() -> !Alert.progressDialog.isShowing());
        return activity;
    }

    private PortActivity swipeToStart(PortActivity activity) {
        // The button ignores touches while disabled, so a disabled button would make the swipe do
        // nothing silently.
        assertTrue(activity.findViewById(R.id.proSwipeButtonAction).isEnabled());
        swipe(activity.findViewById(R.id.proSwipeButtonAction));
        // Lets work posted for the next 100 ms on the main looper run, including the swipe's
        // handler.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** The status of the latest PORT_STATUS_UPDATE broadcast to a screen. */
    private String broadcastStatus(Class<?> screen) {
        List<Intent> intents = broadcasts();
        // Walks from the newest broadcast back, so the latest match wins. Returns null when no
        // broadcast matches.
        for (int i = intents.size() - 1; i >= 0; i--) {
            // Broadcasts are addressed by the receiving screen's class name in the action. The
            // port status sits in the "action" extra.
            if (intents.get(i).getAction().equals(screen.getName()) && AppConfig.PORT_STATUS_UPDATE.equals(intents.get(i).getStringExtra("action"))) {
                return intents.get(i).getStringExtra("status");
            }
        }
        return null;
    }

    private String portStatus(PortActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewPortStatus)).getText().toString();
    }

    @Test
    public void swipeOnPortStartsCharging() {
        PortActivity activity = swipeToStart(openPort());
        waitUntil(() -> portStatus(activity).equals(app.getString(R.string.status_charging)));
        // The session the server records for station 1, port 1 must carry the signed-in user's id
        // and mobile number as its idTag.
        StandInData.Session session = server.data.runningSession(1, 1);
        assertEquals(server.data.account.userId, session.userId);
        assertEquals(server.data.account.mobile, session.idTag);
        assertEquals(app.getString(R.string.swipe_to_stop), ((TextView) activity.findViewById(R.id.proSwipeButtonAction)).getText().toString());
        // An empty dialog text means no alert was shown.
        assertEquals("", dialogText());
    }

    @Test
    public void startRepliesShowTheirAlerts() throws IOException {
        // The alert names a minimum of 20.00 in the app's currency. The low-balance case sets the
        // balance to 5, below it.
        String lowBalance = String.format(app.getString(R.string.your_account_balance_low_make_sure_minimum_balance_of_n), AppConfig.CURRENCY_SYMBOL + "20.00");
        // The server's state changes after the port screen has loaded.
        Object[][] cases = {
                {app.getString(R.string.charger_unavailable_try_later), (Runnable) () -> server.port("ZT-1001", 1).status = AppConfig.UNAVAILABLE},
                {app.getString(R.string.port_already_in_use), (Runnable) () -> server.port("ZT-1001", 1).status = AppConfig.PREPARING},
                {app.getString(R.string.charger_rejected), (Runnable) () -> {
                    server.port("ZT-1001", 1).status = AppConfig.RESERVED;
                    // The port is reserved by some other user, id 7.
                    server.port("ZT-1001", 1).reservedByUserId = 7;
                }},
                {app.getString(R.string.station_not_allowed_for_public_use), (Runnable) () -> server.data.station(1).publicUse = false},
                {app.getString(R.string.invalid_phone_number_please_use_valid_number), (Runnable) () -> server.data.account.mobile = "n/a"},
                {lowBalance, (Runnable) () -> server.data.account.balance = 5},
                {app.getString(R.string.station_not_connected_to_server), (Runnable) () -> server.data.station(1).online = false},
        };
        for (Object[] c : cases) {
            restart();
            PortActivity activity = openPort();
            ((Runnable) c[1]).run();
            signIn(); // the app's profile, as the server now has it
            swipeToStart(activity);
            waitForDialog((String) c[0]);
            // A refused start must leave no session on the server.
            assertTrue(server.data.sessions.isEmpty());
            // Finished so the next case works with a fresh screen only.
            activity.finish();
        }
    }

    @Test
    public void startWithoutReplyOrConnection() throws IOException {
        fakeOcpp(null);
        swipeToStart(openPort());
        // The test idles 59 seconds and then 1 more. The dialog still showing at 59 seconds and
        // gone at 60 puts the reply timeout between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(Alert.progressDialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Alert.progressDialog.isShowing());
        // Once the timeout runs out, the port screen is told PLANNED, and no alert is shown.
        assertEquals(AppConfig.PLANNED, broadcastStatus(PortActivity.class));
        assertEquals("", dialogText());

        // With the socket server down the connection fails at once. The port goes back to
        // AVAILABLE, and a further 60 seconds show that no late timeout changes that.
        ocpp.shutdown();
        swipeToStart(openPort());
        waitForDialog(app.getString(R.string.connection_failure));
        assertEquals(AppConfig.AVAILABLE, broadcastStatus(PortActivity.class));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(AppConfig.AVAILABLE, broadcastStatus(PortActivity.class));
    }

    @Test
    public void stopRepliesShowTheirAlerts() throws IOException {
        fakeOcpp("Faulted");
        // Keeps the address of the socket that answers "Faulted". The third case puts it back
        // after restart has pointed the app at the server.
        String faulted = AppConfig.WS_URL;
        Object[][] cases = {
                {app.getString(R.string.charging_session_already_stopped), (Runnable) () -> server.data.sessions.get(0).endMillis = System.currentTimeMillis()},
                {app.getString(R.string.station_not_connected_to_server), (Runnable) () -> server.data.station(1).online = false},
                {app.getString(R.string.server_under_maintenance_try_later), (Runnable) () -> AppConfig.WS_URL = faulted},
        };
        for (Object[] c : cases) {
            restart();
            // Each case begins with a running session on a fresh server and waits for the session
            // screen's scroll view to show before changing anything.
            ChargingSessionTest.addSession(server, false);
            ChargingSessionActivity activity = ChargingSessionTest.open(null, false);
            waitUntil(() -> ChargingSessionTest.shown(activity, R.id.scrollView));
            ((Runnable) c[1]).run();
            ChargingSessionTest.swipeToStop(activity);
            waitForDialog((String) c[0]);
            activity.finish();
        }
    }

    @Test
    public void stopWithoutReplyOrConnection() throws IOException {
        fakeOcpp(null);
        ChargingSessionTest.addSession(server, false);
        ChargingSessionTest.swipeToStop(ChargingSessionTest.open(null, false));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(Alert.progressDialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Alert.progressDialog.isShowing());
        // A stop that gets no reply within 60 seconds tells the session screen REMOVED, and no
        // alert is shown.
        assertEquals(AppConfig.REMOVED, broadcastStatus(ChargingSessionActivity.class));
        assertEquals("", dialogText());

        ocpp.shutdown();
        ChargingSessionActivity activity = ChargingSessionTest.swipeToStop(ChargingSessionTest.open(null, false));
        waitForDialog(app.getString(R.string.connection_failure));
        // A failed connection leaves the session CHARGING, both in the broadcast and on screen,
        // even after another 60 seconds.
        assertEquals(AppConfig.CHARGING, broadcastStatus(ChargingSessionActivity.class));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(AppConfig.CHARGING, broadcastStatus(ChargingSessionActivity.class));
        assertEquals(app.getString(R.string.status_charging), ChargingSessionTest.status(activity));
    }
}
