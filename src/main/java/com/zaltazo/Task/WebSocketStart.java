/*
 * Asks a station over a new WebSocket to start a charging transaction on one connector for a user,
 * then reports the outcome. start() shows a connecting indicator, arms a timeout on the calling
 * thread and opens the socket. onOpen sends one RemoteStartTransaction request, and onMessage
 * handles the type-3 reply. An accepted reply sets the port to planned and refreshes active
 * transactions, and the timeout does the same when nothing was received; a refusal shows a message
 * chosen from the status. The onMessageReceived flag, set by a parsed reply or by onFailure, stops
 * the timeout from acting.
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
import com.zaltazo.Utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketStart extends WebSocketListener {

    private Context context;
    private int stationId = 0;
    private int connectorId = 0;
    private String mobile = "";
    private String stationRefNo = "";
    private int userId = 0;
    private Boolean guest = false;
    /**
     * The flag is written on the OkHttp thread and read by the timeout on the Handler's thread. It
     * becomes true for any parsed type-3 status and also on failure.
     */
    private volatile Boolean onMessageReceived = false;
    private Activity activity;

    public WebSocketStart(Activity activity, int stationId, String stationRefNo, int connectorId, int userId, String mobile, Boolean guest) {
        this.activity = activity;
        this.context = activity;
        this.stationId = stationId;
        this.stationRefNo = stationRefNo;
        this.connectorId = connectorId;
        this.userId = userId;
        this.mobile = mobile;
        this.guest = guest;
    }

    public void start() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(AppConfig.WS_URL).build();
        // This uses the connecting variant of the progress indicator, and every hide call in this
        // class targets that same variant.
        Alert.showConnectingProgress(context);
        // The Handler binds to the calling thread's Looper, so start() must run on a Looper thread
        // such as the main thread.
        Handler handler = new Handler();
        // Without a reply before the timeout, the port status is refreshed as planned
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Alert.hideConnectingProgress();
                // The fallback here is planned, the same status an accepted reply sets, so a
                // silent server still leaves the port shown as planned.
                if (!onMessageReceived) {
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.PLANNED);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                }
            }
        }, AppConfig.WEBSOCKET_CONNECTION_TIMEOUT);
        client.newWebSocket(request, this);
        // The executor is shut down after newWebSocket so that the queued connect still runs while
        // the pool's threads can end once idle.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // The payload keys here are lower-case connectorId, idTag and userId. For connector 1 and
        // user 7 it yields
        // [1004,"<timestamp>:RST","RemoteStartTransaction",{"connectorId":"1","idTag":"<mobile>","StationID":"<ref>","userId":"7",...}].
        String req = "[1004,\"" + AppConfig.timestamp(userId) + ":RST\",\"RemoteStartTransaction\",{\"connectorId\":\"" + connectorId + "\",\"idTag\":\"" + mobile + "\",\"StationID\":\"" + stationRefNo + "\",\"userId\":\"" + userId + "\",\"orgId\":\"" + AppConfig.ORG_ID + "\",\"version\":\"v2\"}]";
        webSocket.send(req);
        Log.d("WebSocketStart Req:", req);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.d("WebSocketStart ResTxt:", text);
        // Any text frame hides the indicator, even one that later fails to parse.
        Alert.hideConnectingProgress();
        try {
            JSONArray jsonArray = new JSONArray(text);
            // A non-numeric first element or an empty array throws into the empty catch below,
            // which leaves the flag false so the timeout sets planned.
            int messageType = Integer.valueOf(jsonArray.get(0).toString());
            if (messageType == 3) {
                // The reply object is kept final because the UI runnable later reads
                // AllowMasterList from it.
                final JSONObject jsonObjectResponse = jsonArray.getJSONObject(2);
                final String status = jsonObjectResponse.getString("status");
                // The flag is set for every status, accepted or not, so a refusal also keeps the
                // timeout from marking the port planned.
                onMessageReceived = true;
                if (status.equalsIgnoreCase(AppConfig.ACCEPTED)) {
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.PLANNED);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                } else {
                    // This callback runs on an OkHttp thread, so the choice of message and the
                    // dialog are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Statuses are compared ignoring case, and a status matching none of
                            // the branches gets the maintenance message.
                            if (status.equalsIgnoreCase(AppConfig.UNAVAILABLE)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.charger_unavailable_try_later));
                            } else if (status.equalsIgnoreCase(AppConfig.CHARGING)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.port_already_in_use));
                            } else if (status.equalsIgnoreCase(AppConfig.REJECTED)) {
                                // AllowMasterList is read as a string and parsed, and a missing
                                // key or a non-numeric value is swallowed and leaves 0. With
                                // "AllowMasterList":"1" the not-for-public-use message is shown,
                                // while "0" or no key shows the plain rejected message.
                                int allowMasterList = 0;
                                try{
                                    allowMasterList = Integer.valueOf(jsonObjectResponse.getString("AllowMasterList"));
                                }catch (Exception e){}
                                if(allowMasterList==1){
                                    Alert.alertOkButton(activity, null, context.getString(R.string.station_not_allowed_for_public_use));
                                }
                                else {
                                    Alert.alertOkButton(activity, null, context.getString(R.string.charger_rejected));
                                }
                            } else if (status.equalsIgnoreCase(AppConfig.INVALID_PHONE_NUMBER)) {
                                Alert.alertOkButton(activity, null, context.getString(R.string.invalid_phone_number_please_use_valid_number));
                            } else if (status.equalsIgnoreCase(AppConfig.LOWBALANCE)) {
                                // The minimum balance is shown with the currency symbol prefixed.
                                Alert.alertOkButton(activity, null, String.format(context.getString(R.string.your_account_balance_low_make_sure_minimum_balance_of_n), AppConfig.currencySymbol() + Utils.currencyFormat(AppConfig.MINIMUM_BALANCE)));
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
        Log.d("WebSocketStart ResByt:", String.valueOf(bytes));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d("WebSocketStart ResClsg:", reason);
        // Answering with 1000, normal closure, completes the close handshake so that onClosed
        // runs.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d("WebSocketStart ResClsd:", reason);
        // This hides the connecting indicator in case neither a reply nor the timeout has done so
        // yet.
        Alert.hideConnectingProgress();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, final Response response) {
        super.onFailure(webSocket, t, response);
        Log.d("WebSocketStart ResFld:", String.valueOf(response));
        Alert.hideConnectingProgress();
        // Marked as answered so the timeout does not overwrite this status with planned.
        onMessageReceived = true;
        // Failure sets the port to available, whereas the timeout fallback would have set planned.
        AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.AVAILABLE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Alert.alertOkButton(activity, null, context.getString(R.string.connection_failure));

            }
        });

    }
}
