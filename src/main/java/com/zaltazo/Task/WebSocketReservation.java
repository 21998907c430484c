/*
 * Reserves a connector on a station over a new WebSocket and reflects the outcome in the port
 * status or in a dialog. start() shows a progress indicator, arms a timeout on the calling thread
 * and opens the socket. onOpen sends one ReserveNow request built from the constructor values, and
 * onMessage handles the type-3 reply. A parsed status reply sets the shared onMessageReceived
 * flag, which stops the timeout from resetting the port to available. On acceptance the port
 * becomes reserved, other statuses map to messages, and a socket failure resets the port to
 * available.
 */
package com.zaltazo.Task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zaltazo.R;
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

public class WebSocketReservation extends WebSocketListener {

    private Context context;
    private int stationId = 0;
    private int connectorId = 0;
    private String mobile = "";
    private String stationRefNo = "";
    private String expiryDateAndTime = "";
    private int userId = 0;
    /**
     * The flag is set only after a type-3 reply's status is read, accepted or not. It is volatile
     * because the socket thread writes it and the timeout reads it on the Handler's thread.
     */
    private volatile Boolean onMessageReceived = false;
    private Activity activity;

    /**
     * expiryDateAndTime goes into the request exactly as given, so it must already be in the form
     * the server expects, and mobile is sent as the IdTag.
     */
    public WebSocketReservation(Activity activity, int stationId, String stationRefNo, int connectorId, String expiryDateAndTime, int userId, String mobile) {
        this.activity = activity;
        this.context = activity;
        this.stationId = stationId;
        this.stationRefNo = stationRefNo;
        this.connectorId = connectorId;
        this.expiryDateAndTime = expiryDateAndTime;
        this.userId = userId;
        this.mobile = mobile;
    }

    public void start() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(AppConfig.WS_URL).build();
        Alert.showProgress(context);
        // The Handler takes the calling thread's Looper, so start() needs a Looper thread such as
        // the main thread, and the timeout runs on that thread.
        Handler handler = new Handler();
        // Without a reply before the timeout, the port is put back to available
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The progress is hidden here even if no reply or close arrived before the
                // timeout.
                Alert.hideProgress();
                if (!onMessageReceived) {
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.AVAILABLE);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                }
            }
        }, AppConfig.WEBSOCKET_CONNECTION_TIMEOUT);
        client.newWebSocket(request, this);
        // The pool is shut down only after newWebSocket has queued the connect, which still runs.
        // The pool's threads can then end once idle, since this client is not reused.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // ConnectorId and UserId are sent as quoted strings, so connector 2 and user 7 give
        // "ConnectorId":"2" and "UserId":"7". ReservationId calls the timestamp helper separately
        // from the message id that ends in :RN.
        String req = "[1080,\"" + AppConfig.timestamp(userId) + ":RN\",\"ReserveNow\",{\"StationID\":\"" + stationRefNo + "\",\"ConnectorId\":\"" + connectorId + "\",\"IdTag\":\"" + mobile + "\",\"ReservationId\":\"" + AppConfig.timestamp(userId) + "\",\"ExpiryDate\":\"" + expiryDateAndTime + "\",\"UserId\":\"" + userId + "\",\"orgId\":\"" + AppConfig.ORG_ID + "\",\"version\":\"v2\"}]";
        webSocket.send(req);
        Log.d("WebSocketRN Req:", req);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.d("WebSocketRN ResTxt:", text);
        // Any text frame hides the progress, including frames that are not type 3 or fail to
        // parse.
        Alert.hideProgress();
        try {
            final String status;
            JSONArray jsonArray = new JSONArray(text);
            // A non-numeric first element or an empty array throws and is swallowed, which leaves
            // the flag false so the timeout later resets the port to available.
            int messageType = Integer.valueOf(jsonArray.get(0).toString());
            if (messageType == 3) {
                // If index 2 is not an object or has no status, this throws before the flag is
                // set.
                status = jsonArray.getJSONObject(2).getString("status");
                onMessageReceived = true;
                if (status.equalsIgnoreCase(AppConfig.ACCEPTED)) {
                    // Acceptance marks the port reserved and refreshes active transactions, and no
                    // dialog is shown on success.
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.RESERVED);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                } else {
                    // Dialogs must run on the UI thread, while this callback runs on an OkHttp
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unavailable and faulted share one message. Statuses are compared
                            // ignoring case, and any status equal to none of the listed constants
                            // gets the maintenance message.
                            if (status.equalsIgnoreCase(AppConfig.UNAVAILABLE) || status.equalsIgnoreCase(AppConfig.FAULTED)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.charger_unavailable_try_later));
                            } else if (status.equalsIgnoreCase(AppConfig.OCCUPIED)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.port_already_occupied));
                            } else if (status.equalsIgnoreCase(AppConfig.REJECTED)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.charger_rejected));
                            } else if (status.equalsIgnoreCase(AppConfig.STATION_DISCONNECTED)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.station_not_connected_to_server));
                            } else {
                                Alert.alertOkButton(activity, null, context.getString(R.string.server_under_maintenance_try_later));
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
        Log.d("WebSocketRN ResByt:", String.valueOf(bytes));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d("WebSocketRN ResClsg:", reason);
        // Replying with 1000, normal closure, finishes the close handshake so onClosed is
        // delivered.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d("WebSocketRN ResClsd:", reason);
        Alert.hideProgress();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, final Response response) {
        super.onFailure(webSocket, t, response);
        Log.d("WebSocketRN ResFld:", String.valueOf(response));
        Alert.hideProgress();
        // This uses the same available fallback as the timeout and then shows the connection
        // failure dialog on the UI thread.
        AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.AVAILABLE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Alert.alertOkButton(activity, null, context.getString(R.string.connection_failure));

            }
        });

    }
}
