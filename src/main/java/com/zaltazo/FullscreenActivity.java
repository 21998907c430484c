/*
 * Decides where the app goes at launch: it reads any notification extras, records the app version
 * and device token in the shared AppConfig fields, then either logs in again with stored
 * credentials or opens PreLoginActivity. The Firebase token request and the login call both run
 * asynchronously and do not wait for each other. A login opens MainActivity only when the account
 * is a Driver, is enabled and has an ACTIVE profile. Depending on the notification action, a
 * second screen then opens on top of MainActivity. Every other outcome, including being offline or
 * a network failure, ends in preLogin, which also finishes this activity.
 */
package com.zaltazo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.LoginRequest;
import com.zaltazo.API.UserResponse;
import com.zaltazo.Class.LoginCredentials;
import com.zaltazo.Class.User;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.DataProcessor;
import com.zaltazo.Utils.Notifications;
import com.zaltazo.Utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple activity that checks the user auth.
 */
public class FullscreenActivity extends AppCompatActivity {

    /**
     * Created in onCreate before login runs, so login can rely on it being set.
     */
    private ApiInterface apiService;
    private DataProcessor dataProcessor;

    //Received Data
    private String action = "";
    private int userId = 0;
    /**
     * Holds a charging session id for CHARGING_SESSION actions, or JSON text with a stationId key
     * for NOTIFY_ME actions.
     */
    private String refId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        // With no extras, getExtras() returns null and the exception is caught, so the fields keep
        // their defaults ("", 0, "").
        try {
            action = getIntent().getExtras().getString("action");
            userId = getIntent().getExtras().getInt("userId");
            refId = getIntent().getExtras().getString("refId");
        } catch (Exception e) {
        }

        //App version
        try {
            AppConfig.APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Utils.checkConnectivity(this);

        //API Call init
        apiService = ApiClient.getClient().create(ApiInterface.class);

        dataProcessor = new DataProcessor(this);

        // Applies the stored token at once, so DEVICE_TOKEN has a value before the asynchronous
        // Firebase request completes.
        if (dataProcessor.getString(dataProcessor.fcmToken) != null) {
            AppConfig.DEVICE_TOKEN = dataProcessor.getString(dataProcessor.fcmToken);
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    // On failure the previously stored token becomes the global token; with none
                    // stored, the global token stays empty.
                    AppConfig.DEVICE_TOKEN = dataProcessor.getString(dataProcessor.fcmToken) == null ? "" : dataProcessor.getString(dataProcessor.fcmToken);
                } else {
                    // A new token is stored first and then read back, so the global token always
                    // matches the stored value, even when the result is null.
                    String deviceToken = task.getResult();
                    if (deviceToken != null) {
                        dataProcessor.setString(dataProcessor.fcmToken, deviceToken);
                    }
                    AppConfig.DEVICE_TOKEN = dataProcessor.getString(dataProcessor.fcmToken);
                }
            }
        });

        LoginCredentials loginCredentials = dataProcessor.getLoginCredentials();

        // A non-empty stored email is the only sign that credentials were saved; otherwise the
        // user goes straight to the pre-login screen.
        if (loginCredentials.email.length() > 0) {
            login(this, loginCredentials);
        } else {
            preLogin();
        }
    }

    /**
     * PreLogin class will open
     */
    private void preLogin() {
        startActivity(new Intent(getBaseContext(), PreLoginActivity.class));
        finish();
    }

    /**
     * Call to Login API
     */
    private void login(Context context, LoginCredentials loginCredentials) {

        // When offline, the API is never called and the user is sent to the pre-login screen.
        if (Utils.isOnline(context)) {
            LoginRequest request = new LoginRequest(context);
            request.email = loginCredentials.email;
            request.password = loginCredentials.password;

            Call<UserResponse> call = apiService.login(request);
            call.enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);
                        // HTTP success alone is not enough; the body's own status must also be
                        // 200.
                        if (response.body().getStatus() == 200) {

                            UserResponse.User user = response.body().getData();

                            // Three nested checks (Driver role, enabled account, ACTIVE profile);
                            // failing any of them sends the user to the pre-login screen.
                            if (user.getRole().getName().equalsIgnoreCase("Driver")) {
                                if (user.getEnabled()) {
                                    if (user.getProfile().getStatus().equalsIgnoreCase("ACTIVE")) {
                                        User.set(user, true);
                                        // MainActivity is started before any notification screen,
                                        // so the notification screen sits above it and Back
                                        // returns to MainActivity.
                                        startActivity(new Intent(getBaseContext(), MainActivity.class));
                                        try {
                                            // If action is null, the call throws, the outer catch
                                            // handles it, and only MainActivity is shown.
                                            if (action.equalsIgnoreCase(Notifications.RFID_ACTIVATED)) {
                                                startActivity(new Intent(getBaseContext(), RFIDListActivity.class));
                                            } else if (action.equalsIgnoreCase(Notifications.CHARGING_SESSION)) {
                                                startActivity(new Intent(getBaseContext(), ChargingSessionActivity.class).putExtra("sessionId", refId).putExtra("isNotification", true));
                                            } else if (action.equalsIgnoreCase(Notifications.LOW_BALANCE) || action.equalsIgnoreCase(Notifications.TRANSACTION)) {
                                                startActivity(new Intent(getBaseContext(), WalletActivity.class));
                                            } else if (action.equalsIgnoreCase(Notifications.NOTIFY_ME)) {
                                                try {
                                                    // For example, refId {"stationId":12} opens
                                                    // StationInfoActivity with 12; malformed JSON leaves
                                                    // only MainActivity open.
                                                    JSONObject jsonObject = new JSONObject(refId);
                                                    int stationId = jsonObject.getInt("stationId");

                                                    startActivity(new Intent(getBaseContext(), StationInfoActivity.class).putExtra("stationId", stationId));
                                                } catch (JSONException e) {
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        // Removes this launch screen in every successful branch,
                                        // so Back cannot return to it.
                                        finish();
                                    } else {
                                        preLogin();
                                    }
                                } else {
                                    preLogin();
                                }
                            } else {
                                preLogin();
                            }
                        } else {
                            preLogin();
                        }
                    } else {
                        preLogin();
                    }
                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    // A transport failure is handled the same way as a rejected login.
                    preLogin();
                }
            });
        } else {
            preLogin();
        }
    }
}
