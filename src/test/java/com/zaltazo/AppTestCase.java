package com.zaltazo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.LoginRequest;
import com.zaltazo.Class.Guest;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.StationShort;
import com.zaltazo.Class.User;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.StandInData;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for each test, points the app at it and resets the app's static
 * state; helpers wait for replies on the main looper and read what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInServer server;

    @Before
    public void startServer() throws IOException {
        User.clear();
        Guest.email = Guest.mobile = Guest.address = Guest.zipCode = "";
        Guest.charging = false;
        AppConfig.DEVICE_TOKEN = "";
        AppConfig.CURRENT_CONTEXT = null;
        Alert.progressDialog = null;
        PaymentsClient.paid = false;
        server = StandInServer.start();
        server.pointApp();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
        // A socket that the shutdown breaks reports to the current screen; none is left for it.
        AppConfig.CURRENT_CONTEXT = null;
        // The screens' receivers take no broadcasts from other apps.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.broadcastReceiver.getClass().getName().startsWith("com.zaltazo.")) {
                assertEquals(registered.toString(), Context.RECEIVER_NOT_EXPORTED, registered.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    /** Signs the stand-in driver in through the app's own login call and User.set. */
    protected void signIn() throws IOException {
        LoginRequest request = new LoginRequest(RuntimeEnvironment.getApplication());
        request.email = server.data.account.email;
        request.password = server.data.account.password;
        User.set(ApiClient.getClient().create(ApiInterface.class).login(request).execute().body().getData(), true);
    }

    /** The intent the station screen gives a port screen for the stand-in's ZT-1001, port 1. */
    protected Intent portIntent(Class<?> screen) {
        StandInData.Station s = server.data.station("ZT-1001");
        StationShort station = new StationShort();
        station.stationId = s.stationId;
        station.referNo = s.referNo;
        station.level = s.level;
        station.chagerType = s.chargerType;
        station.capacity = s.capacity;
        station.currencyCode = s.currencyCode;
        station.currencySymbol = s.currencySymbol;
        station.transactionFee = s.transactionFee;
        station.reservation = s.reservation;
        station.stationType = s.stationType;
        StandInData.Port p = s.port(1);
        Station.Port port = new Station.Port();
        port.id = p.id;
        port.connectorType = p.connectorName;
        port.connectorName = p.displayName;
        port.portPrice = p.portPrice;
        port.portPriceUnit = p.portPriceUnit;
        port.status = p.status;
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("position", 0)
                .putExtra("stationShort", new Gson().toJson(station)).putExtra("port", new Gson().toJson(port));
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds. It waits in real
     * time: Robolectric's SystemClock.sleep would move the looper's clock on and run the
     * screens' delayed timeouts early.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(20000000);
        }
        fail("timed out");
    }

    /** A copy of the broadcasts sent so far, taken under the lock of Robolectric's synchronized list, as socket threads may still add to it. */
    protected static List<Intent> broadcasts() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** All text shown in the latest dialog (its title, message, items and inflated views). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** Waits until the latest dialog shows the given text. */
    protected static void waitForDialog(String expected) {
        waitUntil(() -> dialogText().contains(expected));
    }

    /** All text in a view tree, one view a line. */
    protected static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView) builder.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) builder.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    /** All text the activity shows, snackbars included. */
    protected static String screenText(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** Drags a swipe button from its left edge to its right edge, as a finger does. */
    protected static void swipe(View button) {
        long time = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int i = 1; i <= 4; i++) {
            button.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, button.getWidth() * i / 4f - 1, y, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, button.getWidth() - 1, y, 0));
    }
}
