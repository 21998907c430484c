/*
 * Exercises ChargingSessionActivity against the test server, with a driver signed in before each
 * test. addSession plants a running or finished session in the server data and sets the port
 * status to match. open starts the screen either for the driver's running session or for a named
 * sessionId, and helpers read its status text and which panels are visible. The tests cover
 * stopping a session by swipe, completed sessions and the notification route to the summary, and a
 * reply that arrives after the screen is destroyed. They also cover not-found results with
 * refresh, server and offline errors with Try Again, and live port-status broadcasts.
 */
package com.zaltazo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.AutoRefresh;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import standin.StandInData;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChargingSessionTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signInDriver() throws Exception {
        // Signs in through the real login call, so User holds a session before any screen opens.
        signIn();
    }

    /** A session of the driver on ZT-1001 port 1, running or (ended) finished a minute ago. */
    static StandInData.Session addSession(StandInServer server, boolean ended) {
        StandInData.Session session = new StandInData.Session();
        // Ids come from a shared counter in the server data, so each added session gets a
        // different id.
        session.sessionId = String.valueOf(server.data.nextSessionId++);
        session.userId = server.data.account.userId;
        session.idTag = server.data.account.mobile;
        // Station 1 is ZT-1001, so the port status set below is the one the screen's broadcasts
        // refer to.
        session.stationId = 1;
        session.portId = 1;
        session.status = ended ? AppConfig.COMPLETED : AppConfig.CHARGING;
        // The session started 3600000 ms, that is one hour, ago.
        session.startMillis = System.currentTimeMillis() - 3600000;
        session.startDate = session.endDate = "2024-05-01 10:00:00";
        // An ended session finished 60000 ms ago. A running one keeps endMillis at 0, and the
        // swipe test polls that value to see the stop reach the server.
        session.endMillis = ended ? System.currentTimeMillis() - 60000 : 0;
        server.data.sessions.add(session);
        // The port takes the same status as the session, CHARGING or COMPLETED, so the server data
        // stays consistent.
        server.port("ZT-1001", 1).status = session.status;
        return session;
    }

    static ChargingSessionActivity open(String sessionId, boolean notification) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargingSessionActivity.class);
        // With no sessionId no extras are set; the tests rely on the screen then showing the
        // driver's running session.
        if (sessionId != null) intent.putExtra("sessionId", sessionId).putExtra("isNotification", notification);
        return Robolectric.buildActivity(ChargingSessionActivity.class, intent).setup().get();
    }

    static String status(ChargingSessionActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE read as hidden.
     */
    static boolean shown(ChargingSessionActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the live session, swipes to stop and answers Yes. */
    static ChargingSessionActivity swipeToStop(ChargingSessionActivity activity) {
        // Waits for the loaded content before touching the swipe button, which must already be
        // enabled for a running session.
        waitUntil(() -> shown(activity, R.id.scrollView));
        View button = activity.findViewById(R.id.proSwipeButtonAction);
        assertTrue(button.isEnabled());
        swipe(button);
        // Runs tasks delayed up to 100 ms so the confirmation dialog is up before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first text line of the dialog must be the stop prompt, which shows it is the right
        // dialog before Yes is pressed.
        assertEquals(activity.getString(R.string.stop_charging_info), dialogText().split("\n")[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the Yes click posted to the main looper.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private String errorTitle(ChargingSessionActivity activity) {
        // Waits until the error panel is up and the progress bar is gone, so the title read is the
        // final one.
        waitUntil(() -> shown(activity, R.id.constraintLayoutError) && !shown(activity, R.id.progressBar));
        return ((TextView) activity.findViewById(R.id.textViewErrorTitle)).getText().toString();
    }

    @Test
    public void liveSessionIsShownAndSwipeStopsIt() {
        StandInData.Session session = addSession(server, false);
        ChargingSessionActivity activity = open(null, false);
        waitUntil(() -> shown(activity, R.id.scrollView));
        String screen = screenText(activity);
        // The station reference and name shown come from the server's station data.
        assertTrue(screen, screen.contains(": ZT-1001") && screen.contains(": Elm Street Garage"));
        assertEquals(activity.getString(R.string.status_charging), status(activity));
        assertEquals(activity.getString(R.string.swipe_to_stop), ((TextView) activity.findViewById(R.id.proSwipeButtonAction)).getText().toString());

        swipeToStop(activity);
        // Both the server's record and the screen status must show the stop before the checks go
        // on.
        waitUntil(() -> session.endMillis != 0 && status(activity).equals(activity.getString(R.string.status_completed)));
        // Stopping frees the port on the server.
        assertEquals(AppConfig.AVAILABLE, server.port("ZT-1001", 1).status);
        assertFalse(activity.findViewById(R.id.proSwipeButtonAction).isEnabled());

        activity.findViewById(R.id.imageButtonStation).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StationInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("stationId", 0));
    }

    @Test
    public void namedSessionIsShownCompletedAndNotificationOpensSummary() {
        String id = addSession(server, true).sessionId;
        ChargingSessionActivity activity = open(id, false);
        waitUntil(() -> shown(activity, R.id.scrollView));
        assertEquals(activity.getString(R.string.status_completed), status(activity));
        assertFalse(activity.findViewById(R.id.proSwipeButtonAction).isEnabled());
        // A CHARGING broadcast for the same port must not reopen a completed session; its status
        // and the disabled button stay as they are.
        AutoRefresh.sendPortStatus("ZT-1001", 1, AppConfig.CHARGING); // another car on the port
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_completed), status(activity));
        assertFalse(activity.findViewById(R.id.proSwipeButtonAction).isEnabled());

        // Opened from a notification, a completed session closes the screen and opens the summary,
        // passing the session as JSON that carries its id.
        ChargingSessionActivity fromNotification = open(id, true);
        waitUntil(fromNotification::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargingActivityInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("chargingActivity").contains("\"sessionId\":\"" + id + "\""));
    }

    @Test
    public void replyAfterLeavingTheScreenIsDropped() throws InterruptedException {
        addSession(server, false);
        // The latch holds every server reply until the activity has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        Dispatcher standIn = server.mockWebServer().getDispatcher();
        server.mockWebServer().setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                left.await(); // the reply comes once the screen is gone
                return standIn.dispatch(request);
            }
        });
        // Runs the whole lifecycle through destroy with no intent, before any reply is released.
        Robolectric.buildActivity(ChargingSessionActivity.class).setup().pause().stop().destroy();
        left.countDown();
        // Gives the released reply time to arrive; the test passes if handling it on the looper
        // afterwards throws nothing.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void notFoundThenRefreshFindsTheSession() {
        // Each row is a sessionId and a notification flag. No session exists, so each must end on
        // the not-found title with no Try Again button.
        for (Object[] c : new Object[][]{{null, false}, {"4242", false}, {"4242", true}}) {
            ChargingSessionActivity activity = open((String) c[0], (boolean) c[1]);
            assertEquals(c[0] + " " + c[1], activity.getString(R.string.item_not_found_in_charging_session), errorTitle(activity));
            assertFalse(shown(activity, R.id.buttonTryAgain));
        }
        ChargingSessionActivity activity = open(null, false);
        errorTitle(activity);
        // A session added after the error is found by the refresh button without reopening the
        // screen.
        addSession(server, false);
        activity.findViewById(R.id.imageButtonRefresh).performClick();
        waitUntil(() -> shown(activity, R.id.scrollView));
        assertEquals(activity.getString(R.string.status_charging), status(activity));
    }

    @Test
    public void serverErrorAndOfflineOfferTryAgain() {
        addSession(server, false);
        Dispatcher standIn = server.mockWebServer().getDispatcher();
        // Every request now gets HTTP 500, which must show the server-failed title with Try Again.
        server.mockWebServer().setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        ChargingSessionActivity activity = open(null, false);
        assertEquals(activity.getString(R.string.server_failed), errorTitle(activity));
        assertTrue(shown(activity, R.id.buttonTryAgain));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Keeps the original network info so it can be put back later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.mockWebServer().setDispatcher(standIn);
        activity.findViewById(R.id.buttonTryAgain).performClick();
        // Even with the normal dispatcher restored, having no active network shows the no-internet
        // title.
        assertEquals(activity.getString(R.string.no_internet_connection), errorTitle(activity));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.buttonTryAgain).performClick();
        waitUntil(() -> shown(activity, R.id.scrollView));
        assertEquals(activity.getString(R.string.status_charging), status(activity));
    }

    @Test
    public void portBroadcastsKeepTheStatusLive() {
        addSession(server, false);
        ChargingSessionActivity activity = open(null, false);
        waitUntil(() -> shown(activity, R.id.scrollView));
        // A broadcast for another port on the same station, or for the same port number on another
        // station, must leave the status as charging.
        AutoRefresh.sendPortStatus("ZT-1001", 2, AppConfig.FINISHING);
        AutoRefresh.sendPortStatus("ZT-1002", 1, AppConfig.FINISHING);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_charging), status(activity));

        // The reference in lower case still matches, so the station match ignores case.
        AutoRefresh.sendPortStatus("zt-1001", 1, AppConfig.FINISHING);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_finishing), status(activity));
        // FINISHING also disables the swipe button.
        assertFalse(activity.findViewById(R.id.proSwipeButtonAction).isEnabled());

        // The server's port is set back to CHARGING first; the status returns to charging only
        // after the transaction event, so the test waits rather than just idling.
        server.port("ZT-1001", 1).status = AppConfig.CHARGING;
        AutoRefresh.ocppActiveTransaction(1, "ZT-1001", server.data.account.userId);
        waitUntil(() -> status(activity).equals(activity.getString(R.string.status_charging)));
        assertTrue(activity.findViewById(R.id.proSwipeButtonAction).isEnabled());

        // A broadcast named after the activity class and limited to the app's package closes the
        // screen.
        app.sendBroadcast(new Intent(ChargingSessionActivity.class.getName()).setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
