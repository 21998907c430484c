/*
 * Shows one charging port of a station to a guest and offers a swipe action to start or stop
 * charging there. onCreate reads the port index, station and port from intent extras as JSON,
 * draws them through setData, then asks the server for current port data. The server reply
 * replaces the shown port and is rebroadcast as a full port list to the station info screen. A
 * broadcast receiver redraws when a port or status update for this station arrives. The swipe
 * button's colour, text and enabled state follow the port status, and a confirmed swipe opens the
 * guest form or, after a dialog, starts a stop task.
 */
package com.zaltazo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.OCPPActiveTransactionResponse;
import com.zaltazo.Class.Guest;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.StationShort;
import com.zaltazo.Task.WebSocketStop;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.shadowfax.proswipebutton.ProSwipeButton;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuestPortActivity extends AppCompatActivity {

    /**
     * Index of this port in the station's port list; it labels the connector and picks this port
     * out of the server's list in ocppActiveTransaction.
     */
    private int position;
    /**
     * Shared by setData, actionButton and the receiver; port is swapped for a new object by
     * receiver updates and by each server reply.
     */
    private StationShort stationShort;
    private Station.Port port;
    private TextView textViewPortId, textViewLevel, textViewPortType, textViewPortStatus, textViewPowerKWh, textViewPowerType, textViewPricingCurrency, textViewPricingPrice, textViewPricingTransactionFee;
    private ImageView imageViewPortType;
    private ConstraintLayout constraintLayoutAction;

    private ApiInterface apiService;

    /**
     * Registered in onCreate after the views are found, because every matching update ends in
     * setData, which writes to them.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must equal this class name, the same string used in the registration
            // filter.
            if (intent.getAction().equals(GuestPortActivity.class.getName())) {
                try {
                    // A missing "action" or "referNo" extra makes these calls throw, which the
                    // catch below turns into finish().
                    if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_UPDATE)) {
                        // Updates for other stations are ignored; referNo is compared without
                        // regard to case.
                        if (intent.getExtras().getString("referNo").equalsIgnoreCase(stationShort.referNo)) {
                            // A TypeToken is needed because a plain ArrayList class would not tell
                            // Gson the element type.
                            ArrayList<Station.Port> ports = new Gson().fromJson(intent.getExtras().getString("ports"), new TypeToken<ArrayList<Station.Port>>() {
                            }.getType());
                            for (int i = 0; i < ports.size(); i++) {
                                // The whole port object is replaced by the one with the same id;
                                // if no id matches, nothing is redrawn.
                                if (ports.get(i).id == port.id) {
                                    port = ports.get(i);
                                    setData(GuestPortActivity.this);
                                    break;
                                }
                            }
                        }
                    } else if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_STATUS_UPDATE)) {
                        // A status-only update must match both referNo and port id, and changes
                        // just the status, keeping price and transaction fields.
                        if (intent.getExtras().getString("referNo").equalsIgnoreCase(stationShort.referNo) && intent.getExtras().getInt("portId") == port.id) {
                            port.status = intent.getExtras().getString("status");
                            setData(GuestPortActivity.this);
                        }
                    } else {
                        // Any other action closes this screen.
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_port);

        // If extras are missing or the JSON fails to parse, the screen closes and returns before
        // any view or field is used; the receiver is then never registered.
        try {
            position = getIntent().getExtras().getInt("position");
            stationShort = new Gson().fromJson(getIntent().getExtras().getString("stationShort"), StationShort.class);
            port = new Gson().fromJson(getIntent().getExtras().getString("port"), Station.Port.class);
        } catch (Exception e) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A transparent drawable as the icon leaves only the up arrow and the title.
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
        constraintLayoutAction = findViewById(R.id.constraintLayoutAction);

        // Created before the first ocppActiveTransaction call, which needs it.
        apiService = ApiClient.getClient().create(ApiInterface.class);

        // First draws the values passed in the intent, then the server call below redraws with
        // fresh data.
        setData(this);
        ocppActiveTransaction(this);

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(GuestPortActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.port, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; the method returns true for every item.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.nav_refresh:
                // An empty device token closes the screen rather than sending the request without
                // one.
                if (AppConfig.DEVICE_TOKEN.length() == 0) {
                    finish();
                } else {
                    ocppActiveTransaction(this);
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super closes the activity; finish() is called as well, so both paths end the screen.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks run in order: no device token, then Guest.charging set, each closes the screen;
        // only otherwise does the screen become current and redraw.
        if (AppConfig.DEVICE_TOKEN.length() == 0) {
            finish();
        } else if (Guest.charging) {
            finish();
        } else {
            // Stores this activity in a shared static field read elsewhere in the app.
            AppConfig.CURRENT_CONTEXT = GuestPortActivity.this;
            setData(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver was never registered, as when onCreate
        // returned early; the empty catch absorbs that.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Redraws every view from stationShort, port and position, so it can be called after any
     * change to those fields; the action area is rebuilt each time.
     */
    private void setData(final Context context) {
        textViewPortId.setText(Utils.connectorName(context, position));
        textViewLevel.setText(Utils.connectorLevel(context, stationShort.level));
        textViewPortType.setText(port.connectorName);
        imageViewPortType.setImageResource(Utils.connectorTypeResource(port.connectorType, stationShort.chagerType));
        imageViewPortType.setColorFilter(Utils.portTextColor(context, port.status));
        textViewPortStatus.setText(Utils.portStatus(context, port.status));
        textViewPortStatus.setBackground(Utils.statusBackground(context, port.status));

        // Capacity is put into a string resource that carries the "max kW" wording.
        textViewPowerKWh.setText(String.format(getString(R.string.max_s_kw), stationShort.capacity));
        // A null charger type shows DC; any non-null value other than "DC" (any case) shows AC.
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

        // A price above zero shows symbol, formatted price and, when a unit is set, "/unit"; for
        // example 0.35 with unit "kWh" gives symbol + formatted 0.35 + "/kWh". Zero or less shows
        // the free label.
        if (port.portPrice > 0) {
            if (port.portPriceUnit.length() > 0) {
                textViewPricingPrice.setText(Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(port.portPrice) + "/" + port.portPriceUnit);
            } else {
                textViewPricingPrice.setText(Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(port.portPrice));
            }
        } else {
            textViewPricingPrice.setText(context.getString(R.string.free));
        }

        // The processing fee comes from a shared config value, not from the port, and is shown
        // whatever the port price.
        textViewPricingTransactionFee.setText(String.format(getString(R.string.plus_s_processing_fee), Utils.currencySymbol(stationShort.currencyCode, stationShort.currencySymbol) + Utils.currencyFormat(AppConfig.PAY_AS_YOU_GO_PROCESSING_FEE)));

        // A reservation id of "0" becomes empty, so the RESERVED branch in actionButton treats it
        // as no reservation.
        if (port.reservationId.equalsIgnoreCase("0")) {
            port.reservationId = "";
        }
        // Old buttons are removed first so repeated redraws leave a single button.
        constraintLayoutAction.removeAllViews();
        constraintLayoutAction.addView(actionButton());
    }

    /**
     * Builds a fresh swipe button: gray, disabled and "swipe to start" by default, then changed by
     * the port status branches below.
     */
    private View actionButton() {
        // Inflated with no parent because it is added to constraintLayoutAction by setData.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.layout_swipe_button, null);

        final ConstraintLayout constraintLayout = view.findViewById(R.id.constraintLayout);
        final ProSwipeButton proSwipeButtonAction = view.findViewById(R.id.proSwipeButtonAction);

        constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonDarkGray));
        proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGray));
        proSwipeButtonAction.setEnabled(false);
        proSwipeButtonAction.setText(getString(R.string.swipe_to_start));

        // AVAILABLE turns the button green and enabled, unless a transaction is already flagged,
        // which turns it back to gray, disabled and "connecting".
        if (port.status.equalsIgnoreCase(AppConfig.AVAILABLE)) {
            constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGreen));
            proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGreen));
            proSwipeButtonAction.setEnabled(true);
            if (port.activeTransactionFlag) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonDarkGray));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGray));
                proSwipeButtonAction.setEnabled(false);
                proSwipeButtonAction.setText(getString(R.string.connecting_));
            }
        } else if (port.status.equalsIgnoreCase(AppConfig.PLANNED) || port.status.equalsIgnoreCase(AppConfig.PREPARING)) {
            constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGreen));
            proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGreen));
            proSwipeButtonAction.setEnabled(true);
            if (port.activeTransactionFlag) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonDarkGray));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGray));
                proSwipeButtonAction.setEnabled(false);
                proSwipeButtonAction.setText(getString(R.string.connecting_));
            }
        } else if (port.status.equalsIgnoreCase(AppConfig.RESERVED)) {
            // A RESERVED port is enabled only if it carries a non-empty reservation id.
            if (port.reservationId.length() > 0) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGreen));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonGreen));
                proSwipeButtonAction.setEnabled(true);
            }
        } else if (port.status.equalsIgnoreCase(AppConfig.CHARGING)) {
            // CHARGING always shows the stop text, but the button turns red and enabled only when
            // the active transaction status is CHARGING too.
            proSwipeButtonAction.setText(getString(R.string.swipe_to_stop));
            if (port.activeTransactionStatus.equalsIgnoreCase(AppConfig.CHARGING)) {
                constraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonRed));
                proSwipeButtonAction.setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonRed));
                proSwipeButtonAction.setEnabled(true);
            }
        } else if (port.status.equalsIgnoreCase(AppConfig.REMOVED) || port.status.equalsIgnoreCase(AppConfig.FINISHING)) {
            // REMOVED and FINISHING show the stop text yet keep the default gray, disabled look.
            proSwipeButtonAction.setText(getString(R.string.swipe_to_stop));
        }
        proSwipeButtonAction.setOnSwipeListener(new ProSwipeButton.OnSwipeListener() {
            @Override
            public void onSwipeConfirm() {
                // The action runs 100 ms after the swipe on the current thread's looper and reads
                // port then, so it sees any update received in between.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // These three statuses lead to the guest form, passing station and port as
                        // JSON in the same form this screen received them.
                        if (port.status.equalsIgnoreCase(AppConfig.AVAILABLE) || port.status.equalsIgnoreCase(AppConfig.PREPARING) || port.status.equalsIgnoreCase(AppConfig.PLANNED)) {
                            proSwipeButtonAction.showResultIcon(true, false);
                            Intent intent = new Intent(getBaseContext(), GuestFormActivity.class);
                            intent.putExtra("stationShort", new Gson().toJson(stationShort));
                            intent.putExtra("port", new Gson().toJson(port));
                            startActivity(intent);
                        } else if (port.status.equalsIgnoreCase(AppConfig.CHARGING)) {
                            // A non-cancelable dialog asks the user to confirm before a stop is
                            // sent.
                            new AlertDialog.Builder(GuestPortActivity.this, R.style.AlertDialogStyle)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.stop_charging_info))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            proSwipeButtonAction.showResultIcon(true, false);
                                            // Starts the stop task with the station id, referNo,
                                            // port id and the guest's mobile number.
                                            new WebSocketStop(GuestPortActivity.this, stationShort.stationId, stationShort.referNo, port.id, 0, Guest.mobile, true).start();
                                        }
                                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining redraws the screen, which replaces the swiped
                                    // button with a new one.
                                    setData(GuestPortActivity.this);
                                }
                            }).show();
                        }
                    }
                }, 100);
            }
        });
        return view;
    }

    /**
     * When online, shows a progress dialog and requests port data for this station with the device
     * token, org id and a timestamp; offline it only shows a snackbar.
     */
    private void ocppActiveTransaction(final Context context) {
        if (Utils.isOnline(context)) {
            Alert.showProgress(context);
            apiService.guestOcppActiveTransaction(stationShort.stationId, AppConfig.DEVICE_TOKEN, AppConfig.ORG_ID, AppConfig.timestamp()).enqueue(new Callback<OCPPActiveTransactionResponse>() {
                @Override
                public void onResponse(Call<OCPPActiveTransactionResponse> call, Response<OCPPActiveTransactionResponse> response) {
                    Alert.hideProgress();
                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);
                        // Needs both an HTTP success and a status of 200 in the body; anything
                        // else shows an error alert.
                        if (response.body().getStatus() == 200) {
                            ArrayList<Station.Port> ports = new ArrayList<>();
                            ArrayList<OCPPActiveTransactionResponse.Data.Port>  responsePorts = response.body().getData().getPorts();

                            Log.d("ocppActiveTransaction", new Gson().toJson(responsePorts));

                            for (int i = 0; i < responsePorts.size(); i++) {
                                port = new Station.Port();
                                port.id = responsePorts.get(i).getId();
                                port.connectorType = responsePorts.get(i).getConnector().getName();
                                // A missing display name falls back to "J1772"; a missing
                                // reservation id below becomes an empty string.
                                port.connectorName = responsePorts.get(i).getConnector().getDisplayName() == null ? "J1772" : responsePorts.get(i).getConnector().getDisplayName();
                                port.portPrice = responsePorts.get(i).getPortPrice();
                                port.portPriceUnit = responsePorts.get(i).getPortPriceUnit();
                                port.status = responsePorts.get(i).getStatus().getStatus();
                                port.activeTransactionStatus = responsePorts.get(i).getActiveTransaction().getStatus();
                                port.activeTransactionFlag = responsePorts.get(i).getActiveTransaction().getFlag();
                                port.reservationId = responsePorts.get(i).getReservationId() == null ? "" : responsePorts.get(i).getReservationId();
                                ports.add(port);
                            }
                            // An empty list leaves the current port and views unchanged and sends
                            // no broadcast.
                            if (ports.size() > 0) {
                                // position indexes the server list, so position 1 picks the second
                                // port returned.
                                port = ports.get(position);
                                setData(context);

                                // Sends the whole list to the station info screen as a
                                // PORT_UPDATE, limited to this app's package.
                                Intent intent = new Intent(GuestStationInfoActivity.class.getName());
                                intent.setPackage(getPackageName());
                                intent.putExtra("action", AppConfig.PORT_UPDATE);
                                intent.putExtra("referNo", stationShort.referNo);
                                intent.putExtra("ports", new Gson().toJson(ports));
                                sendBroadcast(intent);
                            }
                        } else {
                            // A successful HTTP reply whose body status is not 200 ends here.
                            Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                        }
                    } else {
                        // An HTTP error response shows the server-failed alert.
                        Alert.alertOkButton(context, null, getString(R.string.server_failed));
                    }
                }

                @Override
                public void onFailure(Call<OCPPActiveTransactionResponse> call, Throwable t) {
                    // The progress dialog is hidden on failure too, before the snackbar is shown.
                    Alert.hideProgress();
                    Alert.snackbarOk(imageViewPortType, getString(R.string.server_failed));
                }
            });
        } else {
            Alert.snackbarOk(imageViewPortType, getString(R.string.no_internet_connection));
        }
    }

}
