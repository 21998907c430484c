/*
 * Sends a remote-stop request for one charging connector over a websocket and reacts to the reply.
 * start() shows a progress dialog, schedules a one-minute timeout on the calling thread's Handler
 * and opens the socket with this object as listener. onOpen sends the request, and onMessage
 * handles replies of type 3 by refreshing the port or showing an error on the UI thread. The
 * onMessageReceived flag is shared by the socket callbacks and the timeout: once a reply or a
 * failure sets it, the timeout only hides the progress dialog. start() must run on a thread with a
 * Looper, because new Handler() binds to the current thread.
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

public class WebSocketStop extends WebSocketListener {

    private Activity activity;
    private Context context;
    /**
     * stationRefNo goes into the request and the port-status updates; stationId is used only for
     * the active-transaction refresh.
     */
    private int stationId = 0, connectorId = 0, userId = 0;
    private String mobile = "", stationRefNo = "";
    /**
     * Set from the socket thread and read on the main thread by the timeout runnable, so it is
     * volatile.
     */
    private volatile Boolean onMessageReceived = false, guest = false;

    /**
     * context and activity refer to the same object; activity is kept for runOnUiThread and as the
     * dialog owner.
     */
    public WebSocketStop(Activity activity, int stationId, String stationRefNo, int connectorId, int userId, String mobile, Boolean guest){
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
        // showProgress dismisses any earlier progress dialog, so only this one stays visible until
        // a reply, a close, a failure or the timeout hides it.
        Alert.showProgress(context);
        /**
         * Close dialog after number of seconds if user didn't get any response from websocket
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Alert.hideProgress();
                // The timeout is never cancelled, so it always fires after
                // WEBSOCKET_CONNECTION_TIMEOUT ms. If a reply arrived at 5 s, the flag is set and
                // at 60 s only the dialog is hidden. If nothing came, the port is reported
                // removed, just as for an accepted reply.
                if(!onMessageReceived) {
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.REMOVED);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                }
            }
        }, AppConfig.WEBSOCKET_CONNECTION_TIMEOUT);
        // The connection is made asynchronously, and every listener callback below runs on an
        // OkHttp thread, not the main thread.
        client.newWebSocket(request, this); // wait to get onOpen event
        // This comes after newWebSocket, so the connect call is already handed to the executor;
        // ExecutorService.shutdown refuses new tasks but lets submitted ones finish.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        //1005:RSTP = RemoteStopTransaction
        String msg = "[1005,\""+ AppConfig.timestamp(userId) +":RSTP\",\"RemoteStopTransaction\",{\"connectorId\":\""+connectorId+"\",\"idTag\":\""+mobile+"\",\"StationID\":\""+stationRefNo+"\",\"userId\":\""+userId+"\",\"orgId\":\""+AppConfig.ORG_ID+"\",\"version\":\"v2\"}]";
        // The frame is a JSON array: message type 1005, a unique id from timestamp(userId) with
        // ":RSTP" appended, the action name and a payload whose values are all sent as strings.
        webSocket.send(msg); //receive response
        Log.d("WebSocketStop Req:", msg);
    }

    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        super.onMessage(webSocket, text);
        Log.d("WebSocketStop ResTxt:", text);
        Alert.hideProgress();
        try {
            JSONArray jsonArray = new JSONArray(text);
            // The first element must parse as an int. A non-numeric value throws
            // NumberFormatException, which the catch below swallows, so the frame is ignored.
            int id = Integer.valueOf(jsonArray.get(0).toString());
            /**
             * Response ID: 3
             */
            if (id == 3) {
                // For type 3 the third element (index 2) must be an object with a status field;
                // frames of any other type are ignored.
                final String status = jsonArray.getJSONObject(2).getString("status");
                // This is set before branching, so the pending timeout will not also report the
                // port as removed.
                onMessageReceived = true;
                if(status.equalsIgnoreCase(AppConfig.ACCEPTED)){
                    AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.REMOVED);
                    AutoRefresh.ocppActiveTransaction(stationId, stationRefNo, userId);
                } else {
                    /**
                     * Accepted status not received from websocket
                     * This code is executed on UI thread
                     */
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // REJECTED and STATION_DISCONNECTED each have their own message; any
                            // other non-accepted status falls through to the maintenance message.
                            if(status.equalsIgnoreCase(AppConfig.REJECTED)){
                                Alert.alertOkButton(activity, null, context.getString(R.string.charging_session_already_stopped));
                            } else if(status.equalsIgnoreCase(AppConfig.STATION_DISCONNECTED)){
                                Alert.alertOkButton(activity, null, context.getString(R.string.station_not_connected_to_server));
                            } else {
                                Alert.alertOkButton(activity, null, context.getString(R.string.server_under_maintenance_try_later));
                            }
                        }
                    });
                }
            }
        } catch (Exception ex){
        }

    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are only logged and never change state.
        super.onMessage(webSocket, bytes);
        Log.d("WebSocketStop ResByt:", String.valueOf(bytes));
    }

    @Override
    public void onClosing(final WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d("WebSocketStop ResClsg:", reason);
        // Replying with normal closure code 1000 completes the close handshake, so onClosed
        // follows.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d("WebSocketStop ResClsd:", reason);
        Alert.hideProgress();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        // The response can be null when the failure happened before any HTTP response;
        // String.valueOf then logs "null".
        Log.d("WebSocketStop ResClsd:", String.valueOf(response));
        Alert.hideProgress();
        // On failure the port is reported as still charging, because the stop request cannot be
        // known to have reached the station. Marked as answered so the timeout does not overwrite
        // it with removed.
        onMessageReceived = true;
        AutoRefresh.sendPortStatus(stationRefNo, connectorId, AppConfig.CHARGING);
        // Dialogs must be created on the main thread, and onFailure runs on a socket thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Alert.alertOkButton(activity, null, context.getString(R.string.connection_failure));
            }
        });
    }

}
