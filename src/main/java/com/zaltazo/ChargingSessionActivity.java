/*
 * Shows the signed-in user's current charging session. It loads the session from the server, fills
 * the screen with its status, energy, duration, range, cost and station, and offers a swipe
 * control that asks before stopping an active charge. The three fetch methods share one pattern
 * for the views: a loading state, then either the scroll view with the action area or the error
 * panel with a message chosen by the failure. When the user lookup finds no session but the
 * launching intent carried a session id, control moves to a lookup by that id, which is shown as
 * completed. For launches flagged as notifications it instead fetches the finished activity record
 * and hands it to another screen. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, updates the shared chargingSession status from port messages and redraws through
 * setData; any other message, or any exception while reading one, closes the screen.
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
import com.zaltazo.API.ChargingActivityInfoResponse;
import com.zaltazo.API.ChargingSessionResponse;
import com.zaltazo.Class.ChargingActivity;
import com.zaltazo.Class.ChargingSession;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.User;
import com.zaltazo.Task.WebSocketStop;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.ResponseMessage;
import com.zaltazo.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargingSessionActivity extends AppCompatActivity {

    private ConstraintLayout constraintLayoutActionBarBackground;
    private ConstraintLayout constraintLayoutActionBar;
    private ImageButton imageButtonBack;
    private ImageButton imageButtonRefresh;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private ConstraintLayout constraintLayoutError;
    private ImageView imageViewError;
    private TextView textViewErrorTitle;
    private TextView textViewErrorDescription;
    private Button buttonTryAgain;
    private ImageView imageViewGif;
    private TextView textViewLiveStatus;
    private TextView textViewStatus;
    private TextView textViewDuration;
    private TextView textViewMiles;
    private TextView textViewSOC;
    private TextView textViewKWH;
    private TextView textViewCost;
    private TextView textViewStationID;
    private TextView textViewStationName;
    private TextView textViewStationAddress;
    private ImageButton imageButtonStation;
    private ConstraintLayout constraintLayoutAction;

    /**
     * Read from the launching intent. It only matters when the user lookup returns an empty
     * session id and the intent supplied one: true sends control to getChargingActivityInfo and
     * false to chargingSessionBasedOnSessionId. It stays false when the intent has no extras.
     */
    private boolean isNotification = false;
    /**
     * The one model shared by the fetch callbacks, setData, the swipe handler and the broadcast
     * receiver. Each successful fetch replaces it with a new instance, so the sessionId copied
     * from the intent survives only until the server returns a non-empty session.
     */
    private ChargingSession chargingSession = new ChargingSession();

    /**
     * Built once in onCreate from the authenticated client and reused by all three requests on
     * this screen.
     */
    private ApiInterface apiService;

    /**
     * Extras are read before the first fetch because that fetch's fallback depends on them. The
     * receiver is registered only after the fetch has been queued.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        setContentView(R.layout.activity_charging_session);

        // getExtras() returns null when the activity is started without extras. The empty catch
        // absorbs the resulting exception and leaves sessionId and isNotification at their
        // defaults.
        try {
            // This id is never sent on the first request. It is used only as the key for the
            // fallback lookups when the user-based lookup comes back with an empty session id.
            chargingSession.sessionId = getIntent().getExtras().getString("sessionId");
            isNotification = getIntent().getExtras().getBoolean("isNotification");
        } catch (Exception ex) {}

        // Register all the views
        constraintLayoutActionBarBackground = findViewById(R.id.constraintLayoutActionBarBackground);
        constraintLayoutActionBar = findViewById(R.id.constraintLayoutActionBar);
        imageButtonBack = findViewById(R.id.imageButtonBack);
        imageButtonRefresh = findViewById(R.id.imageButtonRefresh);
        scrollView = findViewById(R.id.scrollView);
        progressBar = findViewById(R.id.progressBar);
        constraintLayoutError = findViewById(R.id.constraintLayoutError);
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
        imageButtonStation = findViewById(R.id.imageButtonStation);
        constraintLayoutAction = findViewById(R.id.constraintLayoutAction);

        apiService = ApiClient.getAuthClient().create(ApiInterface.class);

        // Set dynamic margin top
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) constraintLayoutActionBar.getLayoutParams();
        // Moves the custom action bar down by the status bar height reported by
        // Utils.getStatusBarHeight, so its content starts below the system status bar.
        params.topMargin = Utils.getStatusBarHeight(this);
        constraintLayoutActionBar.setLayoutParams(params);

        // Set up
        progressBar.setVisibility(ProgressBar.GONE);
        // Error panel visible with content and action hidden. The fetch started at the end of
        // onCreate immediately replaces this with either the loading state or the offline error.
        constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
        scrollView.setVisibility(ScrollView.GONE);
        constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
        // Neutral animation used until data arrives. setData swaps it for a colour keyed to state
        // of charge when the charger type is DC.
        Glide.with(this).asGif().load(R.drawable.charging).into(imageViewGif);

        // Set up click listener
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the toolbar button and the system back key
                // behave the same way.
                onBackPressed();
            }
        });
        imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A refresh always restarts from the user-based lookup, so the intent's sessionId
                // fallback can run again if the server still reports no session.
                chargingSession(ChargingSessionActivity.this);
            }
        });
        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same entry point as refresh. The error branches that keep this button visible
                // are the ones where retrying the same request can succeed.
                chargingSession(ChargingSessionActivity.this);
            }
        });

        // ScrollView listener to change action bar background
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The action bar is transparent only while the content is scrolled to the very
                // top; any offset, even one pixel, switches it to the gray background.
                if (scrollView.getScrollY() == 0) {
                    constraintLayoutActionBar.setBackgroundResource(R.drawable.action_bar_transparent);
                } else {
                    constraintLayoutActionBar.setBackgroundResource(R.drawable.action_bar_gray);
                }
            }
        });
        imageButtonStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the stationId of the most recently loaded session. Before any load succeeds
                // it holds whatever a new ChargingSession starts with.
                startActivity(new Intent(getBaseContext(), StationInfoActivity.class).putExtra("stationId", chargingSession.stationId));
            }
        });

        // Get charging session
        chargingSession(this);

        // Register broadcast receiver
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(ChargingSessionActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling with a plain finish, so no extra navigation happens
        // when leaving.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if token exist
        if (!User.session()) {
            // Closes the screen whenever it returns to the foreground and User.session() reports
            // no signed-in user.
            finish();
        } else {
            // Publishes this activity through a shared static field each time it resumes, so the
            // field always refers to the most recently resumed screen that sets it.
            AppConfig.CURRENT_CONTEXT = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The receiver is registered near the end of onCreate. If onCreate failed before that
            // point, unregisterReceiver throws, and the empty catch keeps teardown from failing.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    /**
     *
     * @param context
     *
     * @function Set the data to the views
     *
     * */
    private void setData(Context context) {
        // A reply that arrives after the screen is destroyed has nothing to show, and Glide refuses
        // to load into a destroyed activity.
        if (isDestroyed()) return;
        // The fetch methods clear this background while loading; setting it here restores it
        // whenever data is shown.
        constraintLayoutActionBarBackground.setBackgroundResource(R.drawable.bg_contact_us);
        // The live and plain status labels both come from the same
        // Utils.portStatusForChargingSession mapping of the current status.
        textViewLiveStatus.setText(Utils.portStatusForChargingSession(context, chargingSession.status));
        textViewStatus.setText(Utils.portStatusForChargingSession(context, chargingSession.status));
        textViewDuration.setText(Utils.hHMMSS(chargingSession.duration));
        // kWh is formatted by Utils.kWhFormat and followed by the localized unit string with a
        // space between.
        textViewKWH.setText(Utils.kWhFormat(chargingSession.kWh) + " " + getString(R.string.kwh));
        // The fetch methods turn a null charger type into an empty string, so after any load this
        // check sees a non-null value. Any type other than DC, empty included, takes the else
        // branch.
        if (chargingSession.chargerType.equalsIgnoreCase("DC")) {
            textViewSOC.setText(Utils.percentage(chargingSession.SOC) + "%");
            // State-of-charge bands: above 75 shows green, 51 to 75 yellow, 26 to 50 orange, and
            // 25 or below red. For example, 75 falls in yellow, 50 in orange, and 25 or a null SOC
            // defaulted to 0 falls in red. The upper-bound checks repeat what the earlier branches
            // already rule out.
            if (chargingSession.SOC > 75) {
                Glide.with(this).asGif().load(R.drawable.charging_green).into(imageViewGif);
            } else if (chargingSession.SOC > 50 && chargingSession.SOC <= 75) {
                Glide.with(this).asGif().load(R.drawable.charging_yellow).into(imageViewGif);
            } else if (chargingSession.SOC > 25 && chargingSession.SOC <= 50) {
                Glide.with(this).asGif().load(R.drawable.charging_orange).into(imageViewGif);
            } else {
                Glide.with(this).asGif().load(R.drawable.charging_red).into(imageViewGif);
            }
            // The percentage label appears only for DC sessions; the else branch hides it again if
            // a redraw finds a different type.
            textViewSOC.setVisibility(TextView.VISIBLE);
        } else {
            // Non-DC sessions get the neutral animation back, so a session redrawn after a type
            // change does not keep a coloured one.
            Glide.with(this).asGif().load(R.drawable.charging).into(imageViewGif);
            textViewSOC.setVisibility(TextView.GONE);
        }
        // miles is turned into a string, passed through Utils.distance, and placed into the
        // localized "range added" format string.
        textViewMiles.setText(String.format(context.getString(R.string.range_added_s_mi), Utils.distance(String.valueOf(chargingSession.miles))));
        // The symbol comes from AppConfig rather than from the session data; the amount is
        // formatted by Utils.currencyFormat.
        textViewCost.setText(AppConfig.currencySymbol() + Utils.currencyFormat(chargingSession.spent));
        textViewStationID.setText(": " + chargingSession.referNo);
        textViewStationName.setText(": " + chargingSession.stationName);
        // A missing address still shows the ": " prefix, so the label keeps its shape.
        if (chargingSession.address != null) {
            textViewStationAddress.setText(": " + chargingSession.address);
        } else {
            textViewStationAddress.setText(": ");
        }

        // Add action button
        constraintLayoutAction.removeAllViews();
        // The container was emptied just before this, so each setData call leaves exactly one
        // swipe button built from the current status. Without the removal, redraws from the
        // receiver or the dialog's No button would stack buttons.
        constraintLayoutAction.addView(actionButton());
    }

    /**
     *
     * @return A button for charging session
     *
     * @function Add action button to the view
     *
     * */
    public View actionButton() {
        // Inflate the layout
        View view = LayoutInflater.from(this).inflate(R.layout.layout_swipe_button, null);

        // Find all views using customView
        ConstraintLayout layout = view.findViewById(R.id.constraintLayout);
        // Views are looked up on the inflated view, not the activity, because this layout is not
        // yet attached to the screen.
        ProSwipeButton proSwipeButtonAction = view.findViewById(R.id.proSwipeButtonAction);

        // Changes the colours at runtime!
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonDarkGray));
        // The default is a gray, disabled button labelled for stopping. Only a status equal to
        // AppConfig.CHARGING, ignoring case, turns it red and enables it; any other status,
        // completed included, leaves it inert.
        proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGray));
        proSwipeButtonAction.setEnabled(false);
        proSwipeButtonAction.setText(getString(R.string.swipe_to_stop));
        // status must be non-null here. The user lookup copies it from the server, the session-id
        // lookup sets it to COMPLETED, and the receiver writes it from extras.
        if (chargingSession.status.equalsIgnoreCase(AppConfig.CHARGING)) {
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonRed));
            proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonRed));
            proSwipeButtonAction.setEnabled(true);
        }
        proSwipeButtonAction.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() { // Swipe listener
            @Override
            public void onSwipeConfirm() {
                // The confirmation is posted 100 ms after the swipe completes, through a Handler
                // on the thread that delivered the swipe callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Status is checked again when the delayed task runs, because a broadcast
                        // may have changed it since the button was built. If charging has ended by
                        // then, the swipe does nothing further.
                        if (chargingSession.status.equalsIgnoreCase(AppConfig.CHARGING)) {
                            // Not cancelable, so the dialog closes only through Yes or No, and
                            // both paths leave the button in a defined state.
                            new AlertDialog.Builder(ChargingSessionActivity.this, R.style.AlertDialogStyle)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.stop_charging_info))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton){
                                            dialog.cancel();
                                            // The swipe button shows its result icon before the
                                            // stop request begins; the status on screen changes
                                            // only when a later broadcast arrives.
                                            proSwipeButtonAction.showResultIcon(true, false);
                                            // The stop request carries the station id, reference
                                            // number and port id of the loaded session plus the
                                            // signed-in user's id and mobile. The final argument
                                            // is passed as false.
                                            new WebSocketStop(ChargingSessionActivity.this, chargingSession.stationId, chargingSession.referNo, chargingSession.portId, User.userId, User.address.mobile, false).start();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton){
                                            // Choosing No redraws everything. Because setData
                                            // rebuilds the swipe button, the user gets a fresh,
                                            // unswiped control instead of one stuck in its swiped
                                            // state.
                                            setData(ChargingSessionActivity.this);
                                        }
                                    }).show();
                        }
                    }
                }, 100);
            }
        });

        // Return custom view
        return view;
    }

    /**
     *
     * @param context
     *
     * @function Get charging session by user id
     *
     * */
    private void chargingSession(Context context) {
        // When offline, no request is made and the network error is shown at once. The Try Again
        // button keeps whatever visibility it already had.
        if (Utils.isOnline(context)) {
            // Loading state. The header background is cleared until setData restores it. Try Again
            // is made visible here so the server-error branches below, which do not touch it,
            // leave it available for a retry.
            constraintLayoutActionBarBackground.setBackground(null);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            constraintLayoutError.setVisibility(ConstraintLayout.GONE);
            scrollView.setVisibility(ScrollView.GONE);
            buttonTryAgain.setVisibility(Button.VISIBLE);
            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);

            // This lookup is keyed by the signed-in user's id and mobile, plus a timestamp from
            // AppConfig. It does not use the sessionId from the intent.
            Call<ChargingSessionResponse> call = apiService.chargingSession(User.userId, User.address.mobile, AppConfig.timestamp());
            call.enqueue(new Callback<ChargingSessionResponse>() {
                @Override
                public void onResponse(Call<ChargingSessionResponse> call, Response<ChargingSessionResponse> response) {
                    // Check response status
                    if (response.isSuccessful()) {
                        // Print response time
                        Utils.printResponseTime(response);

                        // An HTTP success is not enough: the body's own status field must also be
                        // 200. Any other value goes to the account and message checks below. The
                        // body is used without a null check.
                        if (response.body().getStatus() == 200) {
                            Log.d("chargingSession", new Gson().toJson(response.body().getData()));

                            // Store response in a class
                            if (response.body().getData().getSessionId().length() > 0) {
                                chargingSession = new ChargingSession();
                                chargingSession.sessionId = response.body().getData().getSessionId();
                                // Only chargerType and SOC are null-defaulted, to an empty string
                                // and 0, because setData compares and buckets them directly. The
                                // other values are copied as received.
                                chargingSession.chargerType = response.body().getData().getChargerType() == null ? "" : response.body().getData().getChargerType();
                                chargingSession.SOC = response.body().getData().getSOC() == null ? 0 : response.body().getData().getSOC();
                                chargingSession.kWh = response.body().getData().getkWh();
                                chargingSession.duration = response.body().getData().getDuration();
                                chargingSession.spent = response.body().getData().getSpent();
                                chargingSession.miles = response.body().getData().getMiles();
                                chargingSession.portId = response.body().getData().getPortId();
                                // The live status comes from the nested status notification
                                // object. The broadcast receiver may overwrite it later without
                                // refetching.
                                chargingSession.status = response.body().getData().getStatusNotification().getStatus();
                                chargingSession.stationId = response.body().getData().getStation().getStationId();
                                chargingSession.referNo = response.body().getData().getStation().getReferNo();
                                chargingSession.stationName = response.body().getData().getStation().getStationName();
                                chargingSession.address = response.body().getData().getStation().getAddress();
                                chargingSession.stationType = response.body().getData().getStation().getStationType();

                                // The views are filled before the content becomes visible, so the
                                // scroll view never appears with stale or empty values.
                                setData(ChargingSessionActivity.this);

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.GONE);
                                buttonTryAgain.setVisibility(Button.GONE);
                                scrollView.setVisibility(ScrollView.VISIBLE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.VISIBLE);
                            } else if (chargingSession.sessionId.length() > 0) {
                                // Notification launches go to the activity-info lookup, which
                                // opens a separate detail screen and finishes this one. Other
                                // launches stay here and show the session as completed.
                                if (isNotification) {
                                    getChargingActivityInfo(context);
                                } else {
                                    chargingSessionBasedOnSessionId(context);
                                }
                            } else {
                                // Neither the server nor the intent supplied a session id, so the
                                // not-found message is shown and Try Again is hidden; only the
                                // refresh button can retry.
                                imageViewError.setImageResource(R.drawable.ic_item_not_found);
                                textViewErrorTitle.setText(getString(R.string.item_not_found_in_charging_session));
                                textViewErrorDescription.setText(getString(R.string.item_not_found_in_charging_session_info));

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                                buttonTryAgain.setVisibility(Button.GONE);
                                scrollView.setVisibility(ScrollView.GONE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                            }
                        } else {
                            // When the message equals ResponseMessage.ACCOUNT_NOT_EXIST, the
                            // stored user is cleared before the alert, so later User.session()
                            // checks report no user.
                            if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.ACCOUNT_NOT_EXIST)) {
                                User.clear();

                                Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.account_not_exist));
                            } else {
                                // Any other non-200 body status shows the generic error. Try Again
                                // stays visible from the loading state.
                                imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                                textViewErrorTitle.setText(getString(R.string.somthing_went_wrong));
                                textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                                scrollView.setVisibility(ScrollView.GONE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                            }
                        }
                    } else {
                        // A 401 clears the stored user and shows the session-expired alert instead
                        // of the error panel.
                        if (response.code() == 401) { // Error unauthorized
                            User.clear();

                            Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                        } else {
                            // Other HTTP errors share the server-failed title with the generic
                            // description.
                            imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                            textViewErrorTitle.setText(getString(R.string.server_failed));
                            textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                            progressBar.setVisibility(ProgressBar.GONE);
                            constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                            scrollView.setVisibility(ScrollView.GONE);
                            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ChargingSessionResponse> call, Throwable t) {
                    // Transport failures show the exception's own message as the description; it
                    // may be null.
                    imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                    textViewErrorTitle.setText(getString(R.string.server_failed));
                    textViewErrorDescription.setText(t.getMessage());

                    progressBar.setVisibility(ProgressBar.GONE);
                    constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                    scrollView.setVisibility(ScrollView.GONE);
                    constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                }
            });
        } else {
            // Same offline handling as the start of this method's sibling lookups: no request,
            // network error panel.
            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewErrorTitle.setText(getString(R.string.no_internet_connection));
            textViewErrorDescription.setText(getString(R.string.no_internet_connection_info));

            progressBar.setVisibility(ProgressBar.GONE);
            constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
            scrollView.setVisibility(ScrollView.GONE);
            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
        }
    }

    /**
     *
     * @param context
     *
     * @function Get charging session by session id
     *
     * */
    private void chargingSessionBasedOnSessionId(Context context) {
        // A fallback reached only from chargingSession, using the sessionId the intent supplied.
        // Its offline and loading handling matches that method's.
        if (Utils.isOnline(context)) {
            constraintLayoutActionBarBackground.setBackground(null);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            constraintLayoutError.setVisibility(ConstraintLayout.GONE);
            scrollView.setVisibility(ScrollView.GONE);
            buttonTryAgain.setVisibility(Button.VISIBLE);
            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);

            // Keyed only by the session id and a timestamp, not by user id or mobile.
            Call<ChargingSessionResponse> call = apiService.chargingSessionBasedOnSessionId(chargingSession.sessionId, AppConfig.timestamp());
            call.enqueue(new Callback<ChargingSessionResponse>() {
                @Override
                public void onResponse(Call<ChargingSessionResponse> call, Response<ChargingSessionResponse> response) {
                    // Check response status
                    if (response.isSuccessful()) {
                        // Print response time
                        Utils.printResponseTime(response);

                        // Same two-level success check as the user-based lookup: HTTP success and
                        // a body status of 200.
                        if (response.body().getStatus() == 200) {
                            Log.d("chargingSession", new Gson().toJson(response.body().getData()));

                            // Store response in a class
                            if (response.body().getData().getSessionId().length() > 0) {
                                chargingSession = new ChargingSession();
                                chargingSession.sessionId = response.body().getData().getSessionId();
                                // Same null defaults as the user-based lookup, for the same
                                // comparisons in setData.
                                chargingSession.chargerType = response.body().getData().getChargerType() == null ? "" : response.body().getData().getChargerType();
                                chargingSession.SOC = response.body().getData().getSOC() == null ? 0 : response.body().getData().getSOC();
                                chargingSession.kWh = response.body().getData().getkWh();
                                chargingSession.duration = response.body().getData().getDuration();
                                chargingSession.spent = response.body().getData().getSpent();
                                chargingSession.miles = response.body().getData().getMiles();
                                chargingSession.portId = response.body().getData().getPortId();
                                // The status is forced to COMPLETED rather than read from the
                                // response. That leaves the swipe button gray and disabled, and
                                // the broadcast receiver then ignores port updates for this
                                // session.
                                chargingSession.status = AppConfig.COMPLETED;
                                chargingSession.stationId = response.body().getData().getStation().getStationId();
                                chargingSession.referNo = response.body().getData().getStation().getReferNo();
                                chargingSession.stationName = response.body().getData().getStation().getStationName();
                                chargingSession.address = response.body().getData().getStation().getAddress();
                                chargingSession.stationType = response.body().getData().getStation().getStationType();

                                // The views are filled before the content becomes visible, as in
                                // the user-based lookup.
                                setData(ChargingSessionActivity.this);

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.GONE);
                                buttonTryAgain.setVisibility(Button.GONE);
                                scrollView.setVisibility(ScrollView.VISIBLE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.VISIBLE);
                            } else {
                                // The session id was rejected by the server, so the not-found
                                // panel is shown with Try Again hidden.
                                imageViewError.setImageResource(R.drawable.ic_item_not_found);
                                textViewErrorTitle.setText(getString(R.string.item_not_found_in_charging_session));
                                textViewErrorDescription.setText(getString(R.string.item_not_found_in_charging_session_info));

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                                buttonTryAgain.setVisibility(Button.GONE);
                                scrollView.setVisibility(ScrollView.GONE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                            }
                        } else {
                            // Same account-missing handling as in the user-based lookup: the
                            // stored user is cleared and then the alert is shown.
                            if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.ACCOUNT_NOT_EXIST)) {
                                User.clear();

                                Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.account_not_exist));
                            } else {
                                // Other body statuses show the generic error with Try Again left
                                // visible.
                                imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                                textViewErrorTitle.setText(getString(R.string.somthing_went_wrong));
                                textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                                scrollView.setVisibility(ScrollView.GONE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                            }
                        }
                    } else {
                        // A 401 clears the stored user, as elsewhere on this screen.
                        if (response.code() == 401) { // Error unauthorized
                            User.clear();

                            Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                        } else {
                            imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                            textViewErrorTitle.setText(getString(R.string.server_failed));
                            textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                            progressBar.setVisibility(ProgressBar.GONE);
                            constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                            scrollView.setVisibility(ScrollView.GONE);
                            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ChargingSessionResponse> call, Throwable t) {
                    // The exception's message becomes the description, as in the other lookups.
                    imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                    textViewErrorTitle.setText(getString(R.string.server_failed));
                    textViewErrorDescription.setText(t.getMessage());

                    progressBar.setVisibility(ProgressBar.GONE);
                    constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                    scrollView.setVisibility(ScrollView.GONE);
                    constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                }
            });
        } else {
            // Offline: no request is made.
            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewErrorTitle.setText(getString(R.string.no_internet_connection));
            textViewErrorDescription.setText(getString(R.string.no_internet_connection_info));

            progressBar.setVisibility(ProgressBar.GONE);
            constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
            scrollView.setVisibility(ScrollView.GONE);
            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
        }
    }

    /**
     *
     * @param context
     *
     * @function Get charging activity information
     *
     * */
    private void getChargingActivityInfo(Context context) {
        // Reached only for notification launches when the user lookup reports no session. On
        // success it leaves this screen instead of filling it.
        if (Utils.isOnline(context)) {
            constraintLayoutActionBarBackground.setBackground(null);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            constraintLayoutError.setVisibility(ConstraintLayout.GONE);
            scrollView.setVisibility(ScrollView.GONE);
            buttonTryAgain.setVisibility(Button.VISIBLE);
            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);

            // Uses the sessionId from the intent, which is still on the unreplaced model at this
            // point.
            Call<ChargingActivityInfoResponse> call = apiService.chargingActivityInfo(chargingSession.sessionId, AppConfig.timestamp());
            call.enqueue(new Callback<ChargingActivityInfoResponse>() {
                @Override
                public void onResponse(Call<ChargingActivityInfoResponse> call, Response<ChargingActivityInfoResponse> response) {
                    // Check response status
                    if (response.isSuccessful()) {
                        // Print response time
                        Utils.printResponseTime(response);

                        // Same two-level success check as the other lookups.
                        if (response.body().getStatus() == 200) {
                            Log.d("chargingActivityInfo", new Gson().toJson(response.body().getData()));

                            // Store response in a class
                            if (response.body().getData().getSessionId().length() > 0) {
                                ChargingActivity chargingActivity = new ChargingActivity();
                                chargingActivity.referNo = response.body().getData().getReferNo();
                                chargingActivity.stationName = response.body().getData().getStationName();
                                chargingActivity.stationAddress = response.body().getData().getStationAddress();
                                chargingActivity.port = response.body().getData().getPortName();
                                chargingActivity.level = response.body().getData().getLevel();
                                chargingActivity.sessionId = response.body().getData().getSessionId();
                                chargingActivity.kWhUsed = response.body().getData().getkWhUsed();
                                // The response's start and end dates are stored in startTime and
                                // endTime unchanged.
                                chargingActivity.startTime = response.body().getData().getStartDate();
                                chargingActivity.endTime = response.body().getData().getEndDate();
                                chargingActivity.duration = response.body().getData().getDuration();
                                chargingActivity.price = response.body().getData().getPortPrice();
                                chargingActivity.pricePerUnit = response.body().getData().getPortPriceUnit();
                                chargingActivity.cost = response.body().getData().getCost();
                                chargingActivity.transactionFee = response.body().getData().getTransactionFee();
                                chargingActivity.total = response.body().getData().getTotalAmount();
                                chargingActivity.currencyCode = response.body().getData().getCurrencyCode();
                                chargingActivity.currencySymbol = response.body().getData().getCurrencySymbol();
                                chargingActivity.feedbackId = response.body().getData().getFeedbackId();
                                chargingActivity.feedbackCount = response.body().getData().getFeedBackCount();
                                chargingActivity.feedbackComment = response.body().getData().getFeedBackComment();

                                // Only the progress bar is hidden. The error panel, content and
                                // action area stay hidden because this screen is about to close.
                                progressBar.setVisibility(ProgressBar.GONE);

                                // Start detail activity
                                Intent intent = new Intent(context, ChargingActivityInfoActivity.class);
                                // The record travels as a Gson JSON string under the
                                // "chargingActivity" extra, so the receiving screen must
                                // deserialize the same type.
                                intent.putExtra("chargingActivity", new Gson().toJson(chargingActivity));
                                // The context comes from the callers in this class, which pass
                                // this activity.
                                context.startActivity(intent);

                                // Finishing after the start means back from the detail screen does
                                // not return to this empty screen.
                                finish();
                            } else {
                                // The server had no record for the id, so the not-found panel is
                                // shown with Try Again hidden.
                                imageViewError.setImageResource(R.drawable.ic_item_not_found);
                                textViewErrorTitle.setText(getString(R.string.item_not_found_in_charging_session));
                                textViewErrorDescription.setText(getString(R.string.item_not_found_in_charging_session_info));

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                                buttonTryAgain.setVisibility(Button.GONE);
                                scrollView.setVisibility(ScrollView.GONE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                            }
                        } else {
                            // Account-missing handling, same as in the other lookups.
                            if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.ACCOUNT_NOT_EXIST)) {
                                User.clear();

                                Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.account_not_exist));
                            } else {
                                // Other body statuses show the generic error with Try Again kept
                                // visible.
                                imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                                textViewErrorTitle.setText(getString(R.string.somthing_went_wrong));
                                textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                                progressBar.setVisibility(ProgressBar.GONE);
                                constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                                scrollView.setVisibility(ScrollView.GONE);
                                constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                            }
                        }
                    } else {
                        // A 401 clears the stored user and shows the session-expired alert.
                        if (response.code() == 401) { // Error unauthorized
                            User.clear();

                            Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                        } else {
                            imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                            textViewErrorTitle.setText(getString(R.string.server_failed));
                            textViewErrorDescription.setText(getString(R.string.somthing_went_wrong_info));

                            progressBar.setVisibility(ProgressBar.GONE);
                            constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                            scrollView.setVisibility(ScrollView.GONE);
                            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ChargingActivityInfoResponse> call, Throwable t) {
                    // Transport failure shows the exception message, as in the other lookups.
                    imageViewError.setImageResource(R.drawable.ic_server_maintenance);
                    textViewErrorTitle.setText(getString(R.string.server_failed));
                    textViewErrorDescription.setText(t.getMessage());

                    progressBar.setVisibility(ProgressBar.GONE);
                    constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
                    scrollView.setVisibility(ScrollView.GONE);
                    constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
                }
            });
        } else {
            // Offline: no request is made and the network error is shown.
            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewErrorTitle.setText(getString(R.string.no_internet_connection));
            textViewErrorDescription.setText(getString(R.string.no_internet_connection_info));

            progressBar.setVisibility(ProgressBar.GONE);
            constraintLayoutError.setVisibility(ConstraintLayout.VISIBLE);
            scrollView.setVisibility(ScrollView.GONE);
            constraintLayoutAction.setVisibility(ConstraintLayout.GONE);
        }
    }

    /*****
     *
     * BroadcastReceiver
     *
     *****/
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Runs for broadcasts with this class's name as their action, which the registration in
        // onCreate limits to the app itself. It changes only chargingSession.status and redraws;
        // other figures wait for the next fetch.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the IntentFilter's action match, so only this screen's action gets past it.
            if (intent.getAction().equals(ChargingSessionActivity.class.getName())) {
                try {
                    // The "action" extra selects the message type. PORT_UPDATE carries a JSON list
                    // of ports, PORT_STATUS_UPDATE carries one port id and its status, and any
                    // other value closes the screen.
                    if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_UPDATE)) {
                        // Check station id; a completed session keeps its status
                        if (intent.getExtras().getString("referNo").equalsIgnoreCase(chargingSession.referNo) && !chargingSession.status.equalsIgnoreCase(AppConfig.COMPLETED)) {
                            // The ports extra is parsed with Gson into Station.Port objects. If
                            // that extra is missing, Gson returns null, the size call throws, and
                            // the catch below closes the screen.
                            ArrayList<Station.Port> ports = new Gson().fromJson(intent.getExtras().getString("ports"), new TypeToken<ArrayList<Station.Port>>(){}.getType());

                            // The list is scanned in order; only the first port whose id matches
                            // the session's portId is applied, and the loop stops there.
                            for (int i = 0; i < ports.size(); i++) {
                                // Find specific port
                                if (ports.get(i).id == chargingSession.portId) {
                                    // Only the status is taken from the port; kWh, duration and
                                    // cost stay as last fetched until a refresh.
                                    chargingSession.status = ports.get(i).status;

                                    // The redraw also rebuilds the swipe button, so its enabled
                                    // state follows the new status at once.
                                    setData(ChargingSessionActivity.this);

                                    break;
                                }
                            }
                        }
                    } else if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_STATUS_UPDATE)) {
                        // Same guards as the port-list message: the reference number must match
                        // the loaded station, ignoring case, and a session already marked
                        // COMPLETED is never changed.
                        if (intent.getExtras().getString("referNo").equalsIgnoreCase(chargingSession.referNo) && !chargingSession.status.equalsIgnoreCase(AppConfig.COMPLETED)) {
                            // Check port id
                            if (intent.getExtras().getInt("portId") == chargingSession.portId) {
                                // For example, a session showing CHARGING that receives a
                                // different status for its port gets a gray, disabled stop button
                                // on the redraw that follows.
                                chargingSession.status = intent.getExtras().getString("status");

                                setData(ChargingSessionActivity.this);
                            }
                        }
                    } else {
                        // An unrecognised action closes the screen rather than leaving it showing
                        // stale data.
                        finish();
                    }
                } catch (Exception e) {
                    // Any exception, such as missing extras or a null action value, also closes
                    // the screen.
                    finish();
                }
            }
        }
    };
}
