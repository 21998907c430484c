/*
 * Turns server state into broadcasts for open screens. sendPortStatus passes on a status the
 * caller already has. ocppActiveTransaction, chargingSession and accountBalance each make one
 * asynchronous Retrofit call and broadcast only after a successful reply whose body status is 200,
 * so a failed call sends nothing. Every broadcast goes through send, which drops it when the
 * context is null. The state read lives in AppConfig and User, and accountBalance also writes
 * User.balance.
 */
package com.zaltazo.Utils;

import android.content.Context;
import android.content.Intent;

import com.zaltazo.API.AccountBalanceResponse;
import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.ChargingSessionResponse;
import com.zaltazo.API.OCPPActiveTransactionResponse;
import com.zaltazo.ChargingSessionActivity;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.User;
import com.zaltazo.GuestChargingSessionActivity;
import com.zaltazo.GuestFormActivity;
import com.zaltazo.GuestPortActivity;
import com.zaltazo.GuestStationInfoActivity;
import com.zaltazo.NearMeActivity;
import com.zaltazo.PortActivity;
import com.zaltazo.StationInfoActivity;
import com.zaltazo.WalletActivity;
import com.google.gson.Gson;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps open screens up to date by broadcasts: the action is the target screen's class name and
 * the extra "action" says what changed. Broadcasts go through the given context, else
 * AppConfig.CURRENT_CONTEXT, limited to this app's package; a screen that is not open gets
 * nothing.
 */
public class AutoRefresh {

    /**
     * Screens whose receivers read AppConfig.PORT_STATUS_UPDATE.
     */
    private static final Class<?>[] PORT_STATUS_SCREENS = {PortActivity.class, GuestPortActivity.class, ChargingSessionActivity.class, GuestChargingSessionActivity.class, GuestFormActivity.class};

    /**
     * Screens that take AppConfig.PORT_UPDATE, the station's whole port list.
     */
    private static final Class<?>[] PORT_UPDATE_SCREENS = {PortActivity.class, GuestPortActivity.class, ChargingSessionActivity.class, GuestChargingSessionActivity.class, StationInfoActivity.class, NearMeActivity.class, GuestStationInfoActivity.class};

    /**
     * Tells the screens that one port of a station has a new status.
     */
    public static void sendPortStatus(String referNo, int portId, String status) {
        // Each of the five screens gets its own Intent, because the action is the screen's class
        // name; a screen with no receiver registered for that action never sees it.
        for (Class<?> screen : PORT_STATUS_SCREENS) {
            Intent intent = new Intent(screen.getName());
            intent.putExtra("action", AppConfig.PORT_STATUS_UPDATE);
            intent.putExtra("referNo", referNo);
            intent.putExtra("portId", portId);
            intent.putExtra("status", status);
            // AppConfig.CURRENT_CONTEXT is read at each send, so when it is null nothing goes out,
            // as send returns early.
            send(AppConfig.CURRENT_CONTEXT, intent);
        }
    }

    /**
     * Reloads the station's ports (the guest call when no user is signed in) and sends them to
     * the screens as AppConfig.PORT_UPDATE, mapped as PortActivity maps them.
     */
    public static void ocppActiveTransaction(int stationId, final String referNo, int userId) {
        Call<OCPPActiveTransactionResponse> call;
        // With a signed-in session the auth client sends userId; otherwise the guest call
        // identifies the device by AppConfig.DEVICE_TOKEN and userId is not used.
        if (User.session()) {
            call = ApiClient.getAuthClient().create(ApiInterface.class).ocppActiveTransaction(stationId, userId, AppConfig.ORG_ID, AppConfig.timestamp());
        } else {
            call = ApiClient.getClient().create(ApiInterface.class).guestOcppActiveTransaction(stationId, AppConfig.DEVICE_TOKEN, AppConfig.ORG_ID, AppConfig.timestamp());
        }

        // The reply arrives later, so referNo is captured as final and copied unchanged into every
        // broadcast.
        call.enqueue(new Callback<OCPPActiveTransactionResponse>() {
            @Override
            public void onResponse(Call<OCPPActiveTransactionResponse> call, Response<OCPPActiveTransactionResponse> response) {
                // A reply with HTTP success but a body status other than 200 is treated like a
                // failure and sends nothing.
                if (response.isSuccessful() && response.body().getStatus() == 200) {
                    Utils.printResponseTime(response);

                    ArrayList<Station.Port> ports = new ArrayList<>();
                    ArrayList<OCPPActiveTransactionResponse.Data.Port> arrayList = response.body().getData().getPorts();
                    for (int i = 0; i < arrayList.size(); i++) {
                        Station.Port port = new Station.Port();
                        port.id = arrayList.get(i).getId();
                        // A connector without a display name is shown as "J1772"; e.g. a port
                        // whose connector has name "CCS1" and no display name gets connectorName
                        // "J1772" and connectorType "CCS1".
                        port.connectorName = arrayList.get(i).getConnector().getDisplayName() == null ? "J1772" : arrayList.get(i).getConnector().getDisplayName();
                        port.connectorType = arrayList.get(i).getConnector().getName();
                        port.portPrice = arrayList.get(i).getPortPrice();
                        port.portPriceUnit = arrayList.get(i).getPortPriceUnit();
                        port.status = arrayList.get(i).getStatus().getStatus();
                        port.activeTransactionStatus = arrayList.get(i).getActiveTransaction().getStatus();
                        port.activeTransactionFlag = arrayList.get(i).getActiveTransaction().getFlag();
                        // A null reservation id is stored as "", so the Gson JSON carries an empty
                        // string instead of leaving the field out.
                        port.reservationId = arrayList.get(i).getReservationId() == null ? "" : arrayList.get(i).getReservationId();
                        ports.add(port);
                    }

                    // An empty port list sends no broadcast at all.
                    if (ports.size() > 0) {
                        // The list is serialized once and the same JSON string goes to all seven
                        // screens; e.g. two ports give one two-element JSON array carried by seven
                        // intents.
                        String json = new Gson().toJson(ports);
                        for (Class<?> screen : PORT_UPDATE_SCREENS) {
                            Intent intent = new Intent(screen.getName());
                            intent.putExtra("action", AppConfig.PORT_UPDATE);
                            intent.putExtra("referNo", referNo);
                            intent.putExtra("ports", json);
                            send(AppConfig.CURRENT_CONTEXT, intent);
                        }
                    }
                }
            }

            // A network failure is ignored: no retry and no broadcast.
            @Override
            public void onFailure(Call<OCPPActiveTransactionResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Asks for the charging session in progress (the guest's by AppConfig.DEVICE_TOKEN, else the
     * signed-in user's) and, when there is one, sends AppConfig.CHARGING_IN_PROGRESS to the
     * calling screen.
     */
    public static void chargingSession(final Context context, boolean guest) {
        Call<ChargingSessionResponse> call;
        // The guest flag, not User.session(), picks the call here; the signed-in call reads
        // User.userId and User.address.mobile.
        if (guest) {
            call = ApiClient.getClient().create(ApiInterface.class).guestChargingSession(AppConfig.DEVICE_TOKEN, AppConfig.timestamp());
        } else {
            call = ApiClient.getAuthClient().create(ApiInterface.class).chargingSession(User.userId, User.address.mobile, AppConfig.timestamp());
        }

        call.enqueue(new Callback<ChargingSessionResponse>() {
            @Override
            public void onResponse(Call<ChargingSessionResponse> call, Response<ChargingSessionResponse> response) {
                if (response.isSuccessful() && response.body().getStatus() == 200) {
                    Utils.printResponseTime(response);

                    // A session counts as in progress only when data exists and its session id is
                    // non-empty; e.g. a reply with sessionId "" sends nothing.
                    if (response.body().getData() != null && response.body().getData().getSessionId() != null && response.body().getData().getSessionId().length() > 0) {
                        // The action is the caller's own class name, so the broadcast returns to
                        // the screen that asked, if it registered a receiver under that name.
                        Intent intent = new Intent(context.getClass().getName());
                        intent.putExtra("action", AppConfig.CHARGING_IN_PROGRESS);
                        send(context, intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<ChargingSessionResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Reloads the signed-in user's balance after money was added: kept in User.balance and sent
     * to WalletActivity as AppConfig.ADD_MONEY with extra "balance".
     */
    public static void accountBalance(final Context context) {
        // Always uses the auth client with User.accountId; there is no guest branch.
        ApiClient.getAuthClient().create(ApiInterface.class).accountBalance(User.accountId, AppConfig.timestamp()).enqueue(new Callback<AccountBalanceResponse>() {
            @Override
            public void onResponse(Call<AccountBalanceResponse> call, Response<AccountBalanceResponse> response) {
                if (response.isSuccessful() && response.body().getStatus() == 200) {
                    Utils.printResponseTime(response);

                    // User.balance is set before sending, so it holds the new value even when
                    // context is null and the broadcast is dropped.
                    User.balance = response.body().getData().getBalance();

                    // The target is WalletActivity whatever context is passed; the context only
                    // carries the broadcast.
                    Intent intent = new Intent(WalletActivity.class.getName());
                    intent.putExtra("action", AppConfig.ADD_MONEY);
                    intent.putExtra("balance", User.balance);
                    send(context, intent);
                }
            }

            @Override
            public void onFailure(Call<AccountBalanceResponse> call, Throwable t) {
            }
        });
    }

    /**
     * setPackage keeps the broadcast inside this app's package, and a null context drops the
     * intent without an error.
     */
    private static void send(Context context, Intent intent) {
        if (context == null) return;
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
