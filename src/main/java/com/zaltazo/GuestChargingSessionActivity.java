/*
 * Shows a guest's current charging session and lets the guest stop it. On create and on each
 * refresh, the screen fetches the session by device token. If that lookup returns an empty session
 * id but a session was already shown, it fetches that session by its id instead and marks it
 * completed. Each successful fetch replaces the shared chargingSession object and calls setData,
 * which fills the views and rebuilds the swipe button. Local broadcasts named after this class
 * change only the session's status and then call setData again. Swiping the button, then
 * confirming, starts a WebSocketStop for the session's station and port.
 */
package com.zaltazo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.ChargingSessionResponse;
import com.zaltazo.Class.ChargingSession;
import com.zaltazo.Class.Guest;
import com.zaltazo.Class.Station;
import com.zaltazo.Task.WebSocketStop;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every method here reads or replaces the single chargingSession field on the main thread.
 * Retrofit callbacks and broadcast deliveries both run there, so no locking is used.
 */
public class GuestChargingSessionActivity extends AppCompatActivity {

    /*
    ###########################################################################
    Declare
    ###########################################################################
    */
    private ConstraintLayout constraintLayoutActionBarBackground;

    private ConstraintLayout constraintLayoutActionBar;
    private ImageButton imageButtonBack;
    private ImageButton imageButtonRefresh;

    private ScrollView scrollView;
    private ProgressBar progressBar;
    private ConstraintLayout constraintLayoutError;
    private ImageView imageViewError;
    private TextView textViewErrorTitle, textViewErrorDescription;
    private Button buttonTryAgain;

    private ImageView imageViewGif;
    private TextView textViewLiveStatus;
    private TextView textViewStatus;
    private TextView textViewDuration;
    private TextView textViewMiles, textViewSOC;
    private TextView textViewKWH;
    private TextView textViewCost;

    private TextView textViewStationID;
    private TextView textViewStationName;
    private TextView textViewStationAddress;

    private ConstraintLayout constraintLayoutAction;

    /**
     * Starts as an empty session until the first successful fetch. Fetches swap in a new object,
     * while broadcasts and the stop dialog only read it or change its status. Its sessionId is
     * what the fallback lookup sends, so it must survive a fetch that finds no session.
     */
    private ChargingSession chargingSession = new ChargingSession();

    /**
     * Built in onCreate before the first chargingSession(this) call, which needs it already set.
     */
    private ApiInterface apiService;

    /*
    ###########################################################################
    onCreate()
    ###########################################################################
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_charging_session);

        constraintLayoutActionBarBackground = findViewById(R.id.constraintLayoutActionBarBackground);

        constraintLayoutActionBar = findViewById(R.id.constraintLayoutActionBar);
        imageButtonBack = findViewById(R.id.imageButtonBack);
        imageButtonRefresh = findViewById(R.id.imageButtonRefresh);

        scrollView = findViewById(R.id.scrollView);
        progressBar = findViewById(R.id.progressBar);
        constraintLayoutError =  findViewById(R.id.constraintLayoutError);
        imageViewError = findViewById(R.id.imageViewError);
        textViewErrorTitle = findViewById(R.id.textViewErrorTitle);
        textViewErrorDescription = findViewById(R.id.textViewErrorDescription);
        buttonTryAgain = findViewById(R.id.buttonTryAgain);

        imageViewGif = findViewById(R.id.imageViewGif);
        textViewLiveStatus = findViewById(R.id.textViewLiveStatus);
        textViewStatus = findViewById(R.id.textViewStatus);
        textViewDuration = findViewById(R.id.textViewDuration);
        textViewMiles = findViewById(R.id.textViewMiles);
        textViewSOC = findViewById(R.id.textViewSOC);
        textViewKWH = findViewById(R.id.textViewKWH);
        textViewCost = findViewById(R.id.textViewCost);

        textViewStationID = findViewById(R.id.textViewStationID);
        textViewStationName = findViewById(R.id.textViewStationName);
        textViewStationAddress = findViewById(R.id.textViewStationAddress);

        constraintLayoutAction = findViewById(R.id.constraintLayoutAction);

        // This must come before chargingSession(this) below, or the first request would have no
        // service to call.
        apiService = ApiClient.getClient().create(ApiInterface.class);

        // Moves the action bar down by the status bar's height so it sits below the status bar
        // instead of under it. For example, a status bar 24 px tall gives a top margin of 24 px.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) constraintLayoutActionBar.getLayoutParams();
        layoutParams.topMargin = Utils.getStatusBarHeight(this);
        constraintLayoutActionBar.setLayoutParams(layoutParams);

        // This is the start-up state, with the error panel up and everything else hidden.
        // chargingSession(this) replaces it straight away, showing either the progress bar or,
        // when offline, the network error.
        progressBar.setVisibility(View.GONE);
        constraintLayoutError.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        constraintLayoutAction.setVisibility(View.GONE);

        // Placeholder animation until data arrives. setData reloads it according to charger type
        // and state of charge.
        Glide.with(this).asGif().load(R.drawable.charging).into(imageViewGif);

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Refresh and Try again both repeat the token lookup, never the session-id lookup
        // directly. The session-id lookup is reached only through the fallback inside
        // chargingSession.
        imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chargingSession(GuestChargingSessionActivity.this);
            }
        });

        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chargingSession(GuestChargingSessionActivity.this);
            }
        });

        // The bar is transparent only at the very top (scrollY 0). Scrolling down even one pixel
        // turns it gray, and returning to 0 makes it transparent again.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(scrollView.getScrollY() == 0) {
                    constraintLayoutActionBar.setBackgroundResource(R.drawable.action_bar_transparent);
                } else {
                    constraintLayoutActionBar.setBackgroundResource(R.drawable.action_bar_gray);
                }
            }
        });

        // The first fetch starts before the receiver is registered. The filter's action is this
        // class's name, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        chargingSession(this);
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(GuestChargingSessionActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    /*
    ###########################################################################
    onBackPressed()
    ###########################################################################
    */
    @Override
    public void onBackPressed() {
        // Ends the screen directly, so the back button and the toolbar back arrow behave the same.
        finish();
    }
    /*
    ###########################################################################
    onResume()
    ###########################################################################
    */
    @Override
    protected void onResume() {
        super.onResume();

        // An empty device token closes the screen, because the main lookup needs that token.
        // Otherwise this activity is recorded as the app's current context each time it returns to
        // the foreground.
        if(AppConfig.DEVICE_TOKEN.length() == 0) {
            finish();
        } else {
            AppConfig.CURRENT_CONTEXT = this;
        }
    }
    /*
    ###########################################################################
    onDestroy()
    ###########################################################################
    */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered. Catching that keeps
        // onDestroy from failing.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {}
    }
    /*
    ###########################################################################
    setData()
    ###########################################################################
    */
    private void setData(Context context) {
        // A reply that arrives after the screen is destroyed has nothing to show, and Glide refuses
        // to load into a destroyed activity.
        if(isDestroyed()) return;
        // The header background is set only once data is shown. Both fetch methods clear it with
        // setBackground(null) while loading.
        constraintLayoutActionBarBackground.setBackgroundResource(R.drawable.bg_contact_us);

        // Both status views get the same text, taken from the raw status string.
        textViewLiveStatus.setText(Utils.portStatusForChargingSession(context, chargingSession.status));
        textViewStatus.setText(Utils.portStatusForChargingSession(context, chargingSession.status));
        textViewDuration.setText(Utils.hHMMSS(chargingSession.duration));
        textViewKWH.setText(Utils.kWhFormat(chargingSession.kWh) + " " + getString(R.string.kwh));

        // chargerType is never null here, because both fetches turn a null value into "". An empty
        // or non-DC type takes the else branch, which hides the state of charge.
        if(chargingSession.chargerType.equalsIgnoreCase("DC")) {
            textViewSOC.setText(Utils.percentage(chargingSession.SOC) + "%");
            // The thresholds are strict, so a state of charge of 76 shows green, 75 and 51 show
            // yellow, 50 and 26 show orange, and 25 or 0 show red.
            if(chargingSession.SOC > 75) {
                Glide.with(this).asGif().load(R.drawable.charging_green).into(imageViewGif);
            } else if(chargingSession.SOC > 50) {
                Glide.with(this).asGif().load(R.drawable.charging_yellow).into(imageViewGif);
            } else if(chargingSession.SOC > 25) {
                Glide.with(this).asGif().load(R.drawable.charging_orange).into(imageViewGif);
            } else {
                Glide.with(this).asGif().load(R.drawable.charging_red).into(imageViewGif);
            }
            textViewSOC.setVisibility(View.VISIBLE);
        } else {
            Glide.with(this).asGif().load(R.drawable.charging).into(imageViewGif);
            textViewSOC.setVisibility(View.GONE);
        }

        // The miles value goes through String.valueOf before Utils.distance formats it into the
        // "range added" template.
        textViewMiles.setText(String.format(context.getString(R.string.range_added_s_mi), Utils.distance(String.valueOf(chargingSession.miles))));
        // The currency symbol comes from AppConfig and is put in front of the formatted amount,
        // with no space between them.
        textViewCost.setText(AppConfig.currencySymbol() + Utils.currencyFormat(chargingSession.spent));
        textViewStationID.setText(": " + chargingSession.referNo);
        textViewStationName.setText(": " + chargingSession.stationName);
        // A null address still shows the ": " prefix, so the layout keeps a consistent look.
        if(chargingSession.address != null) {
            textViewStationAddress.setText(": " + chargingSession.address);
        } else {
            textViewStationAddress.setText(": ");
        }

        // The old button is removed first, because setData runs again on refresh, on each
        // broadcast and when the stop dialog is declined. Without this, the swipe buttons would
        // pile up.
        constraintLayoutAction.removeAllViews();
        constraintLayoutAction.addView(actionButton());

        // Guest.charging is static and follows the status shown most recently. It is true only
        // while that status matches AppConfig.CHARGING.
        if(chargingSession.status.equalsIgnoreCase(AppConfig.CHARGING)) {
            Guest.charging = true;
        } else {
            Guest.charging = false;
        }
    }
    /*
    ###########################################################################
    actionButton()
    ###########################################################################
    */
    public View actionButton() {

        // The view is inflated with a null parent. Any layout parameters on the root of the XML
        // are therefore not applied, and it takes the container's defaults when added in setData.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_swipe_button, null);
        ConstraintLayout layout = view.findViewById(R.id.constraintLayout);
        ProSwipeButton proSwipeButtonAction = view.findViewById(R.id.proSwipeButtonAction);

        // The button starts gray and disabled. Only a status matching CHARGING turns it red and
        // enables it, so completed sessions and any other status get a button that cannot be
        // swiped.
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonDarkGray));
        proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGray));
        proSwipeButtonAction.setEnabled(false);
        proSwipeButtonAction.setText(getString(R.string.swipe_to_stop));

        if (chargingSession.status.equalsIgnoreCase(AppConfig.CHARGING)) {
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonRed));
            proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonRed));
            proSwipeButtonAction.setEnabled(true);
        }

        proSwipeButtonAction.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                // The check runs 100 ms after the swipe and reads the status at that moment. A
                // broadcast that arrives in between and changes the status away from CHARGING
                // means no dialog appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(chargingSession.status.equalsIgnoreCase(AppConfig.CHARGING)) {
                            // Because the dialog cannot be cancelled, the guest has to choose Yes
                            // or No. Tapping outside does not leave the swiped button unresolved.
                            new AlertDialog.Builder(GuestChargingSessionActivity.this, R.style.AlertDialogStyle)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.stop_charging_info))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Closes the dialog, shows the success icon on the
                                            // swiped button, then starts the stop task. The task
                                            // takes the station id, referNo, port id, 0, the
                                            // guest's phone number saved by the token lookup, and
                                            // true.
                                            dialog.cancel();
                                            proSwipeButtonAction.showResultIcon(true, false);
                                            new WebSocketStop(GuestChargingSessionActivity.this, chargingSession.stationId, chargingSession.referNo, chargingSession.portId, 0, Guest.mobile, true).start();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining rebuilds the whole screen, which replaces
                                            // the swiped button with a new one in the normal state
                                            // for the current status.
                                            setData(GuestChargingSessionActivity.this);
                                        }
                                    })
                                    .show();
                        }
                    }
                }, 100);
            }
        });

        return view;
    }
    /*
    ###########################################################################
    chargingSession()
    ###########################################################################
    */
    private void chargingSession(Context context) {
        // When offline, no request is sent and the network-error panel is shown in place of the
        // progress bar.
        if(Utils.isOnline(context)) {
            constraintLayoutActionBarBackground.setBackground(null);
            progressBar.setVisibility(View.VISIBLE);
            constraintLayoutError.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            // Try again is made visible while loading. The later server-error and failure branches
            // leave it as it is, so it stays available there, while the not-found and success
            // branches hide it.
            buttonTryAgain.setVisibility(View.VISIBLE);
            constraintLayoutAction.setVisibility(View.GONE);

            // This lookup is keyed only by the device token, plus a timestamp from AppConfig.
            Call<ChargingSessionResponse> call = apiService.guestChargingSession(AppConfig.DEVICE_TOKEN, AppConfig.timestamp());
            call.enqueue(new Callback<ChargingSessionResponse>() {
                @Override
                public void onResponse(Call<ChargingSessionResponse> call, Response<ChargingSessionResponse> response) {

                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);

                        // An HTTP success whose body status is not 200 is shown as a generic
                        // error, not as "not found".
                        if (response.body().getStatus() == 200) {
                            Log.d("chargingSession", new Gson().toJson(response.body().getData()));

                            // A non-empty session id means the token has a session to show. An
                            // empty one leads to the fallback below.
                            if (response.body().getData().getSessionId().length() > 0) {

                                // A new object replaces the old one, so any status changes applied
                                // by broadcasts are dropped in favour of the server's values.
                                chargingSession = new ChargingSession();
                                chargingSession.sessionId = response.body().getData().getSessionId();
                                // A null charger type becomes "" and a null state of charge
                                // becomes 0, so setData's string comparison and threshold checks
                                // have values to work with.
                                chargingSession.chargerType = response.body().getData().getChargerType() == null ? "" : response.body().getData().getChargerType();
                                chargingSession.SOC = response.body().getData().getSOC() == null ? 0 : response.body().getData().getSOC();
                                chargingSession.kWh = response.body().getData().getkWh();
                                chargingSession.duration = response.body().getData().getDuration();
                                chargingSession.spent = response.body().getData().getSpent();
                                chargingSession.miles = response.body().getData().getMiles();
                                chargingSession.portId = response.body().getData().getPortId();
                                // Here the status comes from the response's status notification.
                                // The session-id lookup instead always sets COMPLETED.
                                chargingSession.status = response.body().getData().getStatusNotification().getStatus();
                                chargingSession.stationId = response.body().getData().getStation().getStationId();
                                chargingSession.referNo = response.body().getData().getStation().getReferNo();
                                chargingSession.stationName = response.body().getData().getStation().getStationName();
                                chargingSession.address = response.body().getData().getStation().getAddress();
                                chargingSession.stationType = response.body().getData().getStation().getStationType();

                                // Saved so that the stop request built in actionButton can send
                                // the guest's phone number.
                                Guest.mobile = response.body().getData().getPhone();

                                // Views are filled before the scroll view and action area are
                                // shown, so old content never appears briefly.
                                setData(GuestChargingSessionActivity.this);
                                progressBar.setVisibility(View.GONE);
                                constraintLayoutError.setVisibility(View.GONE);
                                buttonTryAgain.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                constraintLayoutAction.setVisibility(View.VISIBLE);

                            } else {

                                // The field still holds the last session shown, because this
                                // branch does not replace it. If it had an id, for example a
                                // session that was stopped and then refreshed, that id is used to
                                // load the finished session. Otherwise "not found" is shown.
                                if(chargingSession.sessionId.length() > 0) {
                                    chargingSessionBasedOnSessionId(context);
                                } else {
                                    imageViewError.setImageResource(R.drawable.ic_item_not_found);
                                    textViewErrorTitle.setText(getString(R.string.item_not_found_in_charging_session));
                                    textViewErrorDescription.setText(getString(R.string.item_not_found_in_charging_session_info));
                                    progressBar.setVisibility(View.GONE);
                                    constraintLayoutError.setVisibility(View.VISIBLE);
                                    buttonTryAgain.setVisibility(View.GONE);
                                    scrollView.setVisibility(View.GONE);
                                    constraintLayoutAction.setVisibility(View.GONE);
                                }
                            }

                        } else {
                            imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                            textViewErrorTitle.setText(getString(R.string.somthing_went_wrong));
                            textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));
                            progressBar.setVisibility(View.GONE);
                            constraintLayoutError.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                            constraintLayoutAction.setVisibility(View.GONE);
                        }

                    } else {
                        imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                        textViewErrorTitle.setText(getString(R.string.server_failed));
                        textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));
                        progressBar.setVisibility(View.GONE);
                        constraintLayoutError.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        constraintLayoutAction.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<ChargingSessionResponse> call, Throwable t) {
                    imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                    textViewErrorTitle.setText(getString(R.string.server_failed));
                    // The exception's own message is shown as the description, not a fixed string.
                    textViewErrorDescription.setText(t.getMessage());
                    progressBar.setVisibility(View.GONE);
                    constraintLayoutError.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    constraintLayoutAction.setVisibility(View.GONE);
                }
            });

        } else {

            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewErrorTitle.setText(getString(R.string.no_internet_connection));
            textViewErrorDescription.setText(getString(R.string.no_internet_connection_info));
            progressBar.setVisibility(View.GONE);
            constraintLayoutError.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            constraintLayoutAction.setVisibility(View.GONE);
        }
    }
    /*
    ###########################################################################
    chargingSessionBasedOnSessionId()
    ###########################################################################
    */
    private void chargingSessionBasedOnSessionId(Context context) {
        if(Utils.isOnline(context)) {
            constraintLayoutActionBarBackground.setBackground(null);
            progressBar.setVisibility(View.VISIBLE);
            constraintLayoutError.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            buttonTryAgain.setVisibility(View.VISIBLE);
            constraintLayoutAction.setVisibility(View.GONE);

            // This lookup sends the stored session id instead of the device token. It is reached
            // only from the empty-session branch of chargingSession.
            Call<ChargingSessionResponse> call = apiService.guestChargingSessionBasedOnSessionId(chargingSession.sessionId ,AppConfig.timestamp());
            call.enqueue(new Callback<ChargingSessionResponse>() {
                @Override
                public void onResponse(Call<ChargingSessionResponse> call, Response<ChargingSessionResponse> response) {

                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);

                        if (response.body().getStatus() == 200) {
                            Log.d("chargingSession", new Gson().toJson(response.body().getData()));

                            // Copies the same fields as the token lookup, except that it does not
                            // update the guest's phone number.
                            if (response.body().getData().getSessionId().length() > 0) {

                                chargingSession = new ChargingSession();
                                chargingSession.sessionId = response.body().getData().getSessionId();
                                chargingSession.chargerType = response.body().getData().getChargerType() == null ? "" : response.body().getData().getChargerType();
                                chargingSession.SOC = response.body().getData().getSOC() == null ? 0 : response.body().getData().getSOC();
                                chargingSession.kWh = response.body().getData().getkWh();
                                chargingSession.duration = response.body().getData().getDuration();
                                chargingSession.spent = response.body().getData().getSpent();
                                chargingSession.miles = response.body().getData().getMiles();
                                chargingSession.portId = response.body().getData().getPortId();
                                // The status is set to COMPLETED whatever the server reports. This
                                // leaves the swipe button disabled and sets Guest.charging to
                                // false in setData.
                                chargingSession.status = AppConfig.COMPLETED;
                                chargingSession.stationId = response.body().getData().getStation().getStationId();
                                chargingSession.referNo = response.body().getData().getStation().getReferNo();
                                chargingSession.stationName = response.body().getData().getStation().getStationName();
                                chargingSession.address = response.body().getData().getStation().getAddress();
                                chargingSession.stationType = response.body().getData().getStation().getStationType();

                                setData(GuestChargingSessionActivity.this);
                                progressBar.setVisibility(View.GONE);
                                constraintLayoutError.setVisibility(View.GONE);
                                buttonTryAgain.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                constraintLayoutAction.setVisibility(View.VISIBLE);

                            } else {
                                // Here, unlike the token lookup, an empty id falls back no further
                                // and leads straight to the not-found panel.
                                imageViewError.setImageResource(R.drawable.ic_item_not_found);
                                textViewErrorTitle.setText(getString(R.string.item_not_found_in_charging_session));
                                textViewErrorDescription.setText(getString(R.string.item_not_found_in_charging_session_info));
                                progressBar.setVisibility(View.GONE);
                                constraintLayoutError.setVisibility(View.VISIBLE);
                                buttonTryAgain.setVisibility(View.GONE);
                                scrollView.setVisibility(View.GONE);
                                constraintLayoutAction.setVisibility(View.GONE);
                            }

                        } else {
                            imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                            textViewErrorTitle.setText(getString(R.string.somthing_went_wrong));
                            textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));
                            progressBar.setVisibility(View.GONE);
                            constraintLayoutError.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                            constraintLayoutAction.setVisibility(View.GONE);
                        }

                    } else {
                        imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                        textViewErrorTitle.setText(getString(R.string.server_failed));
                        textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));
                        progressBar.setVisibility(View.GONE);
                        constraintLayoutError.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                        constraintLayoutAction.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<ChargingSessionResponse> call, Throwable t) {
                    imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                    textViewErrorTitle.setText(getString(R.string.server_failed));
                    textViewErrorDescription.setText(t.getMessage());
                    progressBar.setVisibility(View.GONE);
                    constraintLayoutError.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    constraintLayoutAction.setVisibility(View.GONE);
                }
            });

        } else {

            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewErrorTitle.setText(getString(R.string.no_internet_connection));
            textViewErrorDescription.setText(getString(R.string.no_internet_connection_info));
            progressBar.setVisibility(View.GONE);
            constraintLayoutError.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            constraintLayoutAction.setVisibility(View.GONE);
        }
    }
    /*
    ###########################################################################
    broadcastReceiver
    ###########################################################################
    */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(GuestChargingSessionActivity.class.getName())) {
                try {
                    // The "action" extra selects what to do. If it is missing, getString returns
                    // null and the call on it throws, which the catch below turns into finish().
                    if(intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_UPDATE)) {

                        // Updates for another station are ignored, and so are all updates once a
                        // completed session is shown. Matching on referNo is case-insensitive.
                        if(intent.getExtras().getString("referNo").equalsIgnoreCase(chargingSession.referNo) && !chargingSession.status.equalsIgnoreCase(AppConfig.COMPLETED)) {
                            // The ports extra is a JSON array turned into Station.Port objects.
                            // Only the first port whose id equals the session's port id is
                            // applied, and the return stops the loop once the screen is updated.
                            ArrayList<Station.Port> ports = new Gson().fromJson(intent.getExtras().getString("ports"), new TypeToken<ArrayList<Station.Port>>(){}.getType());
                            for(int i=0; i<ports.size(); i++) {
                                if(ports.get(i).id == chargingSession.portId) {
                                    chargingSession.status = ports.get(i).status;
                                    setData(GuestChargingSessionActivity.this);
                                    return;
                                }
                            }
                        }

                    } else if(intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_STATUS_UPDATE)) {

                        if(intent.getExtras().getString("referNo").equalsIgnoreCase(chargingSession.referNo) && !chargingSession.status.equalsIgnoreCase(AppConfig.COMPLETED)) {
                            // Bundle.getInt returns 0 when "portId" is absent, so such a broadcast
                            // matches only a session whose port id is 0.
                            if(intent.getExtras().getInt("portId") == chargingSession.portId) {
                                // Only the status changes, and the other numbers stay as they were
                                // at the last fetch until the next refresh.
                                chargingSession.status = intent.getExtras().getString("status");
                                setData(GuestChargingSessionActivity.this);
                            }
                        }

                    } else {
                        // Any other action closes the screen.
                        finish();
                    }
                } catch (Exception ex) {
                    // Null extras, a bad ports JSON or any other error during handling also close
                    // the screen.
                    finish();
                }
            }
        }
    };
}
