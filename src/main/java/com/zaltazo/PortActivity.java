/*
 * Shows one charging port of a station and lets the signed-in user reserve it, cancel their
 * reservation, or start and stop charging on it. The port and its station arrive as JSON extras,
 * are drawn by setData, and are then refreshed from the server's active-transaction call. The
 * refreshed port list is rebroadcast to the station info, charging session and near-me screens.
 * Broadcasts from elsewhere in the app update the shared port field and redraw the screen.
 * Reservation, start, stop and cancel requests are handed to WebSocket task threads.
 */
package com.zaltazo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.OCPPActiveTransactionResponse;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.StationShort;
import com.zaltazo.Class.User;
import com.zaltazo.Task.WebSocketCancelReservation;
import com.zaltazo.Task.WebSocketReservation;
import com.zaltazo.Task.WebSocketStart;
import com.zaltazo.Task.WebSocketStop;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PortActivity extends AppCompatActivity {

    /**
     * position is this port's index in the station's port list; it names the connector and picks
     * the port out of each refreshed list. selectedItemPosition indexes both expiry lists built in
     * reservationPopup.
     */
    private int position, selectedItemPosition;
    private TextView textViewPortId, textViewLevel, textViewPortType, textViewPortStatus, textViewPowerKWh, textViewPowerType,
            textViewPricingCurrency, textViewPricingPrice, textViewPricingTransactionFee;

    private ImageView imageViewPortType;
    private Button buttonReportIssue, buttonReserveAction;

    private ConstraintLayout constraintLayoutAction;

    /**
     * Current state of the displayed port. It is replaced by the refresh call and by PORT_UPDATE
     * broadcasts, and patched by PORT_STATUS_UPDATE. Click and swipe handlers read it when they
     * run, not when they were created.
     */
    private Station.Port port;
    private StationShort stationShort;

    private ApiInterface apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port);

        // Any missing or unparsable extra (for example a null extras bundle) leaves the screen
        // unusable, so it closes at once. The early return skips view binding and receiver
        // registration.
        try {
            position = getIntent().getExtras().getInt("position");
            stationShort = new Gson().fromJson(getIntent().getExtras().getString("stationShort"), StationShort.class);
            port = new Gson().fromJson(getIntent().getExtras().getString("port"), Station.Port.class);
        } catch (Exception ex) {
            onBackPressed();
            return;
        }

        // The station reference number serves as the screen title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setTitle(stationShort.referNo);

        textViewPortId = findViewById(R.id.textViewPortId);
        textViewLevel = findViewById(R.id.textViewLevel);
        textViewPortType = findViewById(R.id.textViewPortType);
        textViewPortStatus = findViewById(R.id.textViewPortStatus);
        imageViewPortType = findViewById(R.id.imageViewPortType);
        textViewPowerKWh = findViewById(R.id.textViewPowerKWh);
        textViewPowerType = findViewById(R.id.textViewPowerType);
        textViewPricingCurrency = findViewById(R.id.textViewPricingCurrency);
        textViewPricingPrice = findViewById(R.id.textViewPricingPrice);
        textViewPricingTransactionFee = findViewById(R.id.textViewPricingTransactionFee);
        buttonReportIssue = findViewById(R.id.buttonReportIssue);
        buttonReserveAction = findViewById(R.id.buttonReserveAction);
        constraintLayoutAction = findViewById(R.id.constraintLayoutAction);

        // The client must exist before ocppActiveTransaction runs below.
        apiService = ApiClient.getAuthClient().create(ApiInterface.class);

        buttonReportIssue.setOnClickListener(report -> startActivity(new Intent(getBaseContext(), ContactActivity.class)));

        // Hidden until setData decides whether a reserve or cancel action applies.
        buttonReserveAction.setVisibility(View.GONE);
        buttonReserveAction.setOnClickListener(view -> {
            // An empty reservationId means the user holds no reservation on this port, so the tap
            // offers to reserve; otherwise it offers to cancel. setData turns a "0" id into an
            // empty one before this is checked.
            if (port.reservationId.length() == 0) {
                reservationPopup();
            } else {
                alertCancelReservation(PortActivity.this);
            }
        });

        // First draws the data from the intent so the screen is filled while the server refresh
        // runs.
        setData(PortActivity.this);
        ocppActiveTransaction(PortActivity.this);

        // The filter action is this class's name, and the receiver is not exported, so only
        // broadcasts sent from inside the app with that action reach it.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(PortActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.port, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item reports as handled, because the method always returns true.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.nav_refresh:
                // Refresh only calls the server while a session exists; otherwise the screen
                // closes.
                if (!User.session()) {
                    finish();
                } else {
                    ocppActiveTransaction(PortActivity.this);
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!User.session()) {
            finish();
        } else {
            // Records this activity as the app-wide current context while it is in front.
            AppConfig.CURRENT_CONTEXT = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If onCreate returned early, the receiver was never registered, and unregisterReceiver
        // throws IllegalArgumentException. The empty catch absorbs that case.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {

        }
    }

    //region UPDATE UI

    //Hit on receiving broadcast
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Three cases are handled. PORT_UPDATE replaces the port with the entry of the same id
            // from a full list. PORT_STATUS_UPDATE changes only the status. Any other action
            // closes the screen. Broadcasts for another station, or in the status case another
            // port, are ignored.
            if (intent.getAction().equals(PortActivity.class.getName())) {
                try {
                    if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_UPDATE)) {
                        if (intent.getExtras().getString("referNo").equalsIgnoreCase(stationShort.referNo)) {

                            // The ports extra is a JSON array of Station.Port. The loop stops at
                            // the first entry whose id matches, and if none matches nothing is
                            // redrawn.
                            ArrayList<Station.Port> ports = new Gson().fromJson(intent.getExtras().getString("ports"), new TypeToken<ArrayList<Station.Port>>() {
                            }.getType());

                            for (int i = 0; i < ports.size(); i++) {
                                if (ports.get(i).id == port.id) {
                                    port = ports.get(i);
                                    setData(PortActivity.this);
                                    break;
                                }
                            }
                        }
                    } else if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_STATUS_UPDATE)) {
                        if (intent.getExtras().getString("referNo").equalsIgnoreCase(stationShort.referNo) && intent.getExtras().getInt("portId") == port.id) {
                            port.status = intent.getExtras().getString("status");
                            setData(PortActivity.this);
                        }
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            }
        }
    };

    /**
     * Redraws every view from port and stationShort. It is safe to call repeatedly: the reserve
     * button is reset to hidden and the action area is emptied before each rebuild.
     */
    private void setData(Context context) {
        textViewPortId.setText(Utils.connectorName(context, position));
        textViewLevel.setText(Utils.connectorLevel(context, stationShort.level));
        textViewPortType.setText(port.connectorName);
        imageViewPortType.setImageResource(Utils.connectorTypeResource(port.connectorType, stationShort.chagerType));
        imageViewPortType.setColorFilter(Utils.portTextColor(context, port.status));
        textViewPortStatus.setText(Utils.portStatus(context, port.status));
        textViewPortStatus.setBackground(Utils.statusBackground(context, port.status));
        textViewPowerKWh.setText(String.format(getString(R.string.max_s_kw), stationShort.capacity));

        // A missing charger type is labelled DC, as is an explicit "DC"; any other value is
        // labelled AC.
        if (stationShort.chagerType != null) {
            if (stationShort.chagerType.equalsIgnoreCase("DC")) {
                textViewPowerType.setText(getString(R.string.dc));
            } else {
                textViewPowerType.setText(getString(R.string.ac));
            }
        } else {
            textViewPowerType.setText(getString(R.string.dc));
        }

        textViewPricingCurrency.setText(Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol));
        // With a price of 12.5 and unit "kWh", the text is the currency symbol plus the formatted
        // 12.5, then "/kWh". A price of 0 or less shows the free label, and the fee line shows a
        // formatted 0.0 instead of the station's fee.
        if (port.portPrice > 0) {
            if (port.portPriceUnit.length() > 0) {
                textViewPricingPrice.setText(Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(port.portPrice) + "/" + port.portPriceUnit);
            } else {
                textViewPricingPrice.setText(Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(port.portPrice));
            }
            textViewPricingTransactionFee.setText(String.format(getString(R.string.plus_s_fee), Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(stationShort.transactionFee)));
        } else {
            textViewPricingPrice.setText(context.getString(R.string.free));
            textViewPricingTransactionFee.setText(String.format(getString(R.string.plus_s_fee), Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(0.0)));
        }

        // A "0" reservation id is treated the same as no reservation, so the empty-string checks
        // here and in the click handlers see it as none.
        if (port.reservationId.equalsIgnoreCase("0")) {
            port.reservationId = "";
        }

        //Reserve
        buttonReserveAction.setVisibility(View.GONE);
        // Reserve and cancel are offered only when the station allows reservations and its
        // stationType is "json".
        if (stationShort.reservation && stationShort.stationType.equalsIgnoreCase("json")) {
            if (port.status.equalsIgnoreCase(AppConfig.AVAILABLE)) {
                // While a transaction is active, an available port offers no reservation, so the
                // button stays hidden.
                if (!port.activeTransactionFlag) {
                    buttonReserveAction.setVisibility(View.VISIBLE);
                    buttonReserveAction.setEnabled(true);
                    buttonReserveAction.setText(getString(R.string.reserve_now));
                    buttonReserveAction.setTextColor(ContextCompat.getColor(context, R.color.colorReserved));
                    buttonReserveAction.setBackgroundResource(R.drawable.button_white_small_with_reserve_border);
                }
            } else if (port.status.equalsIgnoreCase(AppConfig.RESERVED)) {
                buttonReserveAction.setVisibility(View.VISIBLE);
                buttonReserveAction.setText(getString(R.string.cancel_reservation));

                // A reserved port with a reservation id of its own is this user's reservation and
                // can be cancelled. Without one, the reservation belongs to someone else and the
                // button shows greyed out and disabled.
                if (port.reservationId.length() > 0) {
                    //This reservation ID
                    buttonReserveAction.setEnabled(true);
                    buttonReserveAction.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                    buttonReserveAction.setBackgroundResource(R.drawable.button_white_small_with_red_border);
                } else {
                    //Other reservation ID
                    buttonReserveAction.setEnabled(false);
                    buttonReserveAction.setTextColor(ContextCompat.getColor(context, R.color.colorGray));
                    buttonReserveAction.setBackgroundResource(R.drawable.button_white_small);
                }
            }
        }

        //Action Button
        constraintLayoutAction.removeAllViews();
        constraintLayoutAction.addView(actionButton());
    }

    /**
     * Builds a new swipe button whose colour, text and enabled state follow port.status. The
     * default is grey, disabled and "swipe to start", and each status branch overrides parts of
     * it. Statuses not handled below keep that default.
     */
    private View actionButton() {

        // The view is inflated without a parent, because setData attaches it to
        // constraintLayoutAction itself.
        View viewContainer = LayoutInflater.from(PortActivity.this).inflate(R.layout.layout_swipe_button, null);
        ConstraintLayout constraintLayout = viewContainer.findViewById(R.id.constraintLayout);
        ProSwipeButton proSwipeButtonAction = viewContainer.findViewById(R.id.proSwipeButtonAction);

        constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonDarkGray));
        proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGray));
        proSwipeButtonAction.setEnabled(false);
        proSwipeButtonAction.setText(getString(R.string.swipe_to_start));


        if (port.status.equalsIgnoreCase(AppConfig.AVAILABLE)) {
            constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGreen));
            proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGreen));
            proSwipeButtonAction.setEnabled(true);

            // An active transaction on an available port means a start is already in progress, so
            // the button shows "connecting" and stays disabled.
            if (port.activeTransactionFlag) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonDarkGray));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGray));
                proSwipeButtonAction.setEnabled(false);
                proSwipeButtonAction.setText(getString(R.string.connecting_));
            }

        } else if (port.status.equalsIgnoreCase(AppConfig.PLANNED) || port.status.equalsIgnoreCase(AppConfig.PREPARING)) {
            constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGreen));
            proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGreen));
            proSwipeButtonAction.setEnabled(true);

            if (port.activeTransactionFlag) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonDarkGray));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGray));
                proSwipeButtonAction.setEnabled(false);
                proSwipeButtonAction.setText(getString(R.string.connecting_));
            }

        } else if (port.status.equalsIgnoreCase(AppConfig.RESERVED)) {
            //Reserved
            if (port.reservationId.length() > 0) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGreen));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonGreen));
                proSwipeButtonAction.setEnabled(true);
            }
        } else if (port.status.equalsIgnoreCase(AppConfig.CHARGING)) {

            proSwipeButtonAction.setText(getString(R.string.swipe_to_stop));

            // Stop is enabled only when the active transaction is charging, planned or preparing.
            // Any other transaction status leaves a grey, disabled stop button.
            if (port.activeTransactionStatus.equalsIgnoreCase(AppConfig.CHARGING) || port.activeTransactionStatus.equalsIgnoreCase(AppConfig.PLANNED) || port.activeTransactionStatus.equalsIgnoreCase(AppConfig.PREPARING)) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonRed));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(PortActivity.this, R.color.colorButtonRed));
                proSwipeButtonAction.setEnabled(true);
            }
        } else if (port.status.equalsIgnoreCase(AppConfig.REMOVED) || port.status.equalsIgnoreCase(AppConfig.FINISHING)) {

            // Removed and finishing ports show the stop label but keep the disabled grey default.
            proSwipeButtonAction.setText(getString(R.string.swipe_to_stop));
        }

        proSwipeButtonAction.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                // The action runs 100 ms after the swipe completes. It re-reads port.status at
                // that moment, so a broadcast that arrived in between decides which request is
                // sent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (port.status.equalsIgnoreCase(AppConfig.AVAILABLE) || port.status.equalsIgnoreCase(AppConfig.PREPARING) || port.status.equalsIgnoreCase(AppConfig.PLANNED)) {
                            proSwipeButtonAction.showResultIcon(true, false);
                            // Available, preparing and planned ports all send a start request on
                            // the same path; the final false argument is the same in every start
                            // and stop call in this class.
                            new WebSocketStart(PortActivity.this, stationShort.stationId, stationShort.referNo, port.id, User.userId, User.address.mobile, false).start();
                        } else if (port.status.equalsIgnoreCase(AppConfig.RESERVED)) {
                            //Reserved
                            if (port.reservationId.length() > 0) {
                                proSwipeButtonAction.showResultIcon(true, false);
                                new WebSocketStart(PortActivity.this, stationShort.stationId, stationShort.referNo, port.id, User.userId, User.address.mobile, false).start();
                            }
                        } else if (port.status.equalsIgnoreCase(AppConfig.CHARGING)) {

                            // Stopping needs confirmation in a dialog that cannot be dismissed.
                            // Yes sends the stop request.
                            new AlertDialog.Builder(PortActivity.this, R.style.AlertDialogStyle)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.stop_charging_info))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            proSwipeButtonAction.showResultIcon(true, false);
                                            new WebSocketStop(PortActivity.this, stationShort.stationId, stationShort.referNo, port.id, User.userId, User.address.mobile, false).start();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining redraws the screen, which replaces the
                                            // already-swiped button with a fresh one.
                                            setData(PortActivity.this);
                                        }
                                    })
                                    .show();
                        }
                    }
                }, 100);
            }
        });

        return viewContainer;
    }

    /**
     * Shows a dialog to choose when the reservation expires, from 30 one-minute steps after now.
     * Continue converts the chosen local time to UTC and sends the reservation request.
     */
    private void reservationPopup() {
        final Dialog dialog = new Dialog(PortActivity.this);
        dialog.setContentView(R.layout.layout_reserve_now);
        dialog.setCancelable(false);

        TextView textViewExpiryTime = dialog.findViewById(R.id.textViewExpiryTime);
        TextView textViewInfo2 = dialog.findViewById(R.id.textViewInfo2);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        Button buttonContinue = dialog.findViewById(R.id.buttonContinue);

        // The reservation charge shown is the app-wide processing fee, formatted with the app's
        // currency symbol rather than the station's.
        textViewInfo2.setText(String.format(getString(R.string.you_will_be_charged_s_for_reservation), AppConfig.currencySymbol() + Utils.currencyFormat(AppConfig.PAY_AS_YOU_GO_PROCESSING_FEE)));

        // The current local time is formatted once. That string is parsed back with two patterns,
        // so the time list and the date-time list start from the same minute.
        SimpleDateFormat simpleDateFormatDateTimeLocal = new SimpleDateFormat(AppConfig.DATE_FORMAT_LOCAL, Locale.getDefault());
        String localDateTime = simpleDateFormatDateTimeLocal.format(new Date());


        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat(AppConfig.TIME_FORMAT);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(AppConfig.DATE_FORMAT_LOCAL);
        //Default date is current date
        Date current = new Date(), current2 = new Date();

        // If either parse throws, that calendar starts from the Date created just above instead.
        try {
            current = simpleDateFormatTime.parse(localDateTime);
            current2 = simpleDateFormat.parse(localDateTime);
        } catch (ParseException e) {
            //Default date is current date
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(current2);
        List<String> listTime = new ArrayList<String>();
        List<String> listDateAndTime = new ArrayList<String>();

        String currentDate;
        // Both calendars move forward one minute per pass, so index i in either list is now plus
        // i+1 minutes. From 10:00, entries 0 and 29 are 10:01 and 10:30. The two lists stay
        // index-aligned.
        for (int i = 1; i <= 30; i++) {
            cal.add(Calendar.MINUTE, 1);
            currentDate = simpleDateFormatTime.format(cal.getTime());
            listTime.add(currentDate);

            cal2.add(Calendar.MINUTE, 1);
            currentDate = simpleDateFormat.format(cal2.getTime());
            listDateAndTime.add(currentDate);
        }

        // Reset for every popup, so a pick from an earlier dialog does not carry over.
        selectedItemPosition = 0;
        textViewExpiryTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the time-only strings are shown. The chosen index later selects the
                // matching full date-time string.
                final CharSequence[] items = listTime.toArray(new CharSequence[listTime.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(PortActivity.this);
                builder.setTitle(getString(R.string.expiry_time));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        textViewExpiryTime.setText(items[item]);
                        selectedItemPosition = item;
                        dialog.dismiss();
                    }
                }).show();
            }
        });


        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue is blocked until the expiry text is non-empty; picking an item fills
                // it.
                if (textViewExpiryTime.getText().toString().length() > 0) {
                    dialog.dismiss();

                    // Utils turns the chosen local date-time into UTC text in the UTC date format.
                    // A space between date and time becomes "T" and a "Z" is appended, giving an
                    // ISO 8601 style UTC timestamp for the request.
                    String time = Utils.localDateTimeToUTCDateTime(listDateAndTime.get(selectedItemPosition), AppConfig.DATE_FORMAT_UTC).replace(" ", "T") + "Z";
                    new WebSocketReservation(PortActivity.this, stationShort.stationId, stationShort.referNo, port.id, time, User.userId, User.address.mobile).start();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_expiry_time), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation before cancelling. The cancel request carries this port's
     * reservationId, which setData only allows to be sent when it is non-empty.
     */
    private void alertCancelReservation(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setCancelable(false)
                .setMessage(context.getString(R.string.do_you_want_to_cancel_reservation))
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        new WebSocketCancelReservation(PortActivity.this, stationShort.stationId, stationShort.referNo, port.id, port.reservationId, User.userId, User.address.mobile).start();
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }
    //endregion

    //region API CALL
    private void ocppActiveTransaction(Context context) {
        // Without a connection no request is made, and a snackbar says so.
        if (Utils.isOnline(context)) {
            // The progress indicator is hidden in both onResponse and onFailure, so every
            // completed call closes it.
            Alert.showProgress(context);
            Call<OCPPActiveTransactionResponse> call = apiService.ocppActiveTransaction(stationShort.stationId, User.userId, AppConfig.ORG_ID, AppConfig.timestamp());
            call.enqueue(new Callback<OCPPActiveTransactionResponse>() {
                @Override
                public void onResponse(Call<OCPPActiveTransactionResponse> call, Response<OCPPActiveTransactionResponse> response) {
                    Alert.hideProgress();
                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);
                        // The body carries its own status code. 200 means success, and a body 401
                        // is handled like an HTTP 401 below.
                        if (response.body().getStatus() == 200) {
                            ArrayList<Station.Port> ports = new ArrayList<>();
                            ArrayList<OCPPActiveTransactionResponse.Data.Port> arrayList = response.body().getData().getPorts();
                            Log.d("ocppActiveTransaction", new Gson().toJson(arrayList));

                            // Builds Station.Port objects from the response. Each new object is
                            // assigned to the port field while it is filled, and the field is
                            // reset to the chosen entry after the loop.
                            for (int i = 0; i < arrayList.size(); i++) {
                                port = new Station.Port();

                                port.id = arrayList.get(i).getId();
                                // A null display name is shown as "J1772". A null reservation id
                                // below becomes empty, matching setData's meaning of no
                                // reservation.
                                port.connectorName = arrayList.get(i).getConnector().getDisplayName() == null ? "J1772" : arrayList.get(i).getConnector().getDisplayName();
                                port.connectorType = arrayList.get(i).getConnector().getName();
                                port.portPrice = arrayList.get(i).getPortPrice();
                                port.portPriceUnit = arrayList.get(i).getPortPriceUnit();
                                port.status = arrayList.get(i).getStatus().getStatus();
                                port.activeTransactionStatus = arrayList.get(i).getActiveTransaction().getStatus();
                                port.activeTransactionFlag = arrayList.get(i).getActiveTransaction().getFlag();
                                port.reservationId = arrayList.get(i).getReservationId() == null ? "" : arrayList.get(i).getReservationId();
                                ports.add(port);
                            }

                            if (ports.size() > 0) {
                                // The port at this screen's position replaces the field, so the
                                // screen follows the server's order of ports rather than the port
                                // id passed in.
                                port = ports.get(position);
                                setData(context);

                                //Update in station info activity if open for all ports
                                Intent intent = new Intent(StationInfoActivity.class.getName());
                                intent.setPackage(getPackageName());
                                intent.putExtra("action", AppConfig.PORT_UPDATE);
                                intent.putExtra("referNo", stationShort.referNo);
                                intent.putExtra("ports", new Gson().toJson(ports));
                                sendBroadcast(intent);

                                //Update in charging activity if open for all ports
                                Intent intent2 = new Intent(ChargingSessionActivity.class.getName());
                                intent2.setPackage(getPackageName());
                                intent2.putExtra("action", AppConfig.PORT_UPDATE);
                                intent2.putExtra("referNo", stationShort.referNo);
                                intent2.putExtra("ports", new Gson().toJson(ports));
                                sendBroadcast(intent2);

                                //Update in near me activity list if open for all ports
                                Intent intent3 = new Intent(NearMeActivity.class.getName());
                                intent3.setPackage(getPackageName());
                                intent3.putExtra("action", AppConfig.PORT_UPDATE);
                                intent3.putExtra("referNo", stationShort.referNo);
                                intent3.putExtra("ports", new Gson().toJson(ports));
                                sendBroadcast(intent3);
                            }
                        } else if (response.body().getStatus() == 401) {
                            // An expired session clears the stored user, and the alert closes this
                            // screen when acknowledged.
                            User.clear();
                            Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                        } else {
                            // Any other body status gets a generic error alert, and the screen
                            // keeps its old data.
                            Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                        }
                    } else {

                        if (response.code() == 401) {
                            User.clear();
                            Alert.alertOkButtonWithFinishActivity(context, null, getString(R.string.session_expired));
                        } else {
                            Alert.alertOkButton(context, null, getString(R.string.server_failed));
                        }
                    }
                }

                @Override
                public void onFailure(Call<OCPPActiveTransactionResponse> call, Throwable t) {
                    Alert.hideProgress();
                    // The snackbar is anchored to the report-issue button so it has a view to
                    // attach to.
                    Alert.snackbarOk(buttonReportIssue, getString(R.string.server_failed));
                }
            });
        } else {
            Alert.snackbarOk(buttonReportIssue, getString(R.string.no_internet_connection));
        }
    }
    //endregion
}
