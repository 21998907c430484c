/*
 * Sends a cancel-reservation request for one station over a new WebSocket and turns the reply into
 * a port status update and a dialog. start() shows a progress indicator, arms a timeout on the
 * calling thread and opens the socket. onOpen then sends the single request, and onMessage handles
 * the reply whose first element is 3. The onMessageReceived flag is shared between the socket
 * callbacks and the timeout: once a status reply has been parsed, the timeout no longer resets the
 * port. onFailure resets the port to reserved and shows a connection failure dialog.
 */
package com.zaltazo.Task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zaltazo.R;
import com.zaltazo.ReservationListActivity;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.AutoRefresh;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;

public class WebSocketCancelReservation extends WebSocketListener {

    private Context context;
    private int stationId = 0;
    private int connectorId = 0;
    private String reservationId = "";
    private String mobile = "";
    private String stationRefNo = "";
    private int userId = 0;
    /**
     * The OkHttp socket thread writes this flag and the timeout reads it on the Handler's thread,
     * so volatile is needed for the write to be seen there. It turns true only after a type-3
     * reply's status has been read, whatever that status is.
     */
    private volatile Boolean onMessageReceived = false;
    private Activity activity;

    /**
     * The activity is both the context for resources and progress and the target of UI-thread
     * dialogs and the broadcast, so it must outlive the request.
     */
    public WebSocketCancelReservation(Activity activity, int stationId, String stationRefNo, int connectorId, String reservationId, int userId, String mobile) {
        this.activity = activity;
        this.context = activity;
        this.stationId = stationId;
        this.stationRefNo = stationRefNo;
        this.connectorId = connectorId;
        this.reservationId = reservationId;
        this.userId = userId;
        this.mobile = mobile;
    }

    public void start() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(AppConfig.WS_URL).build();
        Alert.showProgress(context);
        // A no-argument Handler binds to the calling thread's Looper, so start() must be called on
        // a thread that has one, such as the main thread; the timeout runnable then runs there.
        Handler handler = new Handler();
        // Without a reply before the timeout, the port is put back to reserved
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This hides the progress even when no reply or close callback came first.
                Alert.hideProgress();
                if (!onMessageReceived) {
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.RESERVED);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                }
            }
        }, AppConfig.WEBSOCKET_CONNECTION_TIMEOUT);
        client.newWebSocket(request, this);
        // Shutting down the dispatcher's pool lets the already queued connect run and lets the
        // pool's threads end once idle. A shut-down executor rejects new tasks, so this line must
        // stay after newWebSocket.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // The request is built by concatenation. With stationRefNo ST1 and reservationId 42 it
        // yields
        // [1014,"<timestamp>:CR","CancelReservation",{"StationID":"ST1","ReservationId":"42","orgId":...,"version":"v2"}].
        // Values are inserted unescaped, so they must not contain quotes.
        String req = "[1014,\"" + AppConfig.timestamp(userId) + ":CR\",\"CancelReservation\",{\"StationID\":\"" + stationRefNo + "\",\"ReservationId\":\"" + reservationId + "\",\"orgId\":\"" + AppConfig.ORG_ID + "\",\"version\":\"v2\"}]";
        webSocket.send(req);
        Log.d("WebSocketClRes Req:", req);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.d("WebSocketClRes ResTxt:", text);
        // Any text frame hides the progress, even one that is not a type-3 reply or fails to
        // parse.
        Alert.hideProgress();
        try {
            final String status;
            JSONArray jsonArray = new JSONArray(text);
            // The first element may be a number or a numeric string. An empty array or a
            // non-numeric element throws and is swallowed below, which leaves the flag false so
            // the timeout still applies its fallback.
            int messageType = Integer.valueOf(jsonArray.get(0).toString());
            if (messageType == 3) {
                // The reply is expected as [3, id, {"status": s}]. A missing object or status key
                // throws before the flag is set, with the same outcome as an unparsable frame.
                status = jsonArray.getJSONObject(2).getString("status");
                onMessageReceived = true;
                if (status.equalsIgnoreCase(AppConfig.ACCEPTED)) {
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.AVAILABLE);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                    // This is an implicit broadcast whose action is the list activity's full class
                    // name and which carries the delete action extra, so any receiver registered
                    // for that action gets it.
                    activity.sendBroadcast(new Intent(ReservationListActivity.class.getName()).putExtra("action", AppConfig.DELETE));
                    // onMessage runs on an OkHttp thread, so the dialog is posted to the
                    // activity's UI thread, while the port updates above are called directly from
                    // the socket thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Alert.alertOkButton(activity, null, activity.getString(R.string.reservation_cancelled_successfully));
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rejected gets its own message, and every other non-accepted status
                            // falls to the generic error; comparison ignores case.
                            if (status.equalsIgnoreCase(AppConfig.REJECTED)) {
                                Alert.alertOkButton(activity, null, activity.getString(R.string.cancel_reservation_rejected));
                            } else {
                                Alert.alertOkButton(activity, null, activity.getString(R.string.somthing_went_wrong));
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
        Log.d("WebSocketClRes ResByt:", String.valueOf(bytes));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d("WebSocketClRes ResClsg:", reason);
        // Answering the server's close with code 1000, normal closure, completes the close
        // handshake so that onClosed follows.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d("WebSocketClRes ResClsd:", reason);
        Alert.hideProgress();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, final Response response) {
        super.onFailure(webSocket, t, response);
        Log.d("WebSocketClRes ResClsd:", String.valueOf(response));
        Alert.hideProgress();
        // This puts the port back to reserved, the same status the timeout fallback uses, and the
        // dialog below is posted to the UI thread.
        AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.RESERVED);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Alert.alertOkButton(activity, null, context.getString(R.string.connection_failure));

            }
        });

    }
}
