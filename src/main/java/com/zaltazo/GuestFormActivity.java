/*
 * Collects a guest's phone, email, address, zip code and card details, checks them in a fixed
 * order, and sends a pre-authorization request for a fixed amount against the station and port
 * passed in as JSON intent extras. When the reply's status is 200, the contact details are copied
 * into static fields on Guest and a WebSocketStart is started for that station, reference number
 * and port. Any other reply message is mapped to an alert. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, closes the screen when a port status update arrives for
 * the same station reference and port.
 */
package com.zaltazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.PreAuthorizationRequest;
import com.zaltazo.API.StatusResponse;
import com.zaltazo.Class.Guest;
import com.zaltazo.Class.Station;
import com.zaltazo.Class.StationShort;
import com.zaltazo.Task.WebSocketStart;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.ResponseMessage;
import com.zaltazo.Utils.Utils;
import com.google.gson.Gson;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuestFormActivity extends AppCompatActivity {

    private ConstraintLayout constraintLayoutActionBar;
    private TextView textViewAmount, textViewInfo, textViewMonth, textViewYear;
    private Button buttonContinue, buttonCancel;
    private CountryCodePicker countryCodePicker;
    private EditText editTextPhone, editTextCardNumber, editTextEmail, editTextAddress, editTextZipCode, editTextCVV;
    private CheckBox checkBoxSaveCard;
    private ApiInterface apiService;
    /**
     * Filled once in onCreate with 21 entries, from the current year to the current year plus 20;
     * it backs the year picker dialog.
     */
    private ArrayList<String> yearList = new ArrayList<>();
    /**
     * Both this and port are decoded from intent extras in onCreate. They are read by the
     * broadcast receiver and by the request builder.
     */
    private StationShort stationShort;
    private Station.Port port;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_form);
        try {
            // The extras carry JSON strings under "stationShort" and "port", which Gson turns into
            // objects. A missing bundle or malformed JSON throws, and the catch then calls
            // onBackPressed, which also finishes.
            stationShort = new Gson().fromJson(getIntent().getExtras().getString("stationShort"), StationShort.class);
            port = new Gson().fromJson(getIntent().getExtras().getString("port"), Station.Port.class);
        } catch (Exception e) {
            onBackPressed();
        }
        constraintLayoutActionBar = findViewById(R.id.constraintLayoutActionBar);
        textViewAmount = findViewById(R.id.textViewAmount);
        countryCodePicker = findViewById(R.id.countryCodePicker);
        textViewMonth = findViewById(R.id.textViewMonth);
        textViewYear = findViewById(R.id.textViewYear);
        editTextPhone = findViewById(R.id.editTextPhone);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextAddress = findViewById(R.id.editTextAddress);
        editTextZipCode = findViewById(R.id.editTextZipCode);
        editTextCardNumber = findViewById(R.id.editTextCardNumber);
        editTextCVV = findViewById(R.id.editTextCVV);
        checkBoxSaveCard = findViewById(R.id.checkBoxSaveCard);
        textViewInfo = findViewById(R.id.textViewInfo);
        buttonContinue = findViewById(R.id.buttonContinue);
        buttonCancel = findViewById(R.id.buttonCancel);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) constraintLayoutActionBar.getLayoutParams();
        // Sets the custom action bar's top margin to the status bar height that Utils reports.
        layoutParams.topMargin = Utils.getStatusBarHeight(this);
        constraintLayoutActionBar.setLayoutParams(layoutParams);

        apiService = ApiClient.getClient().create(ApiInterface.class);
        // The same constant is later sent as authorizeAmount, so the amount shown here and the
        // amount requested always match.
        textViewAmount.setText(AppConfig.currencySymbol() + Utils.currencyFormat(AppConfig.PAY_AS_YOU_GO_PRE_AUTHORIZATION_AMOUNT));
        textViewInfo.setText(String.format(getString(R.string.use_as_guest_pre_capture_info), getString(R.string.app_name)));
        countryCodePicker.setCountryForNameCode(AppConfig.COUNTRY_CODE);
        // The bound is inclusive, so the loop adds 21 years: a current year of N gives N, N+1, up
        // to N+20.
        for (int i = 0; i <= 20; i++)
            yearList.add(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + i));

        textViewMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Month labels come from a string array resource. The chosen label is copied
                // verbatim into textViewMonth and later sent as expiryMonth, so the server
                // receives the array entry's exact text.
                final CharSequence[] items = getResources().getStringArray(R.array.months);
                AlertDialog.Builder builder = new AlertDialog.Builder(GuestFormActivity.this);
                builder.setTitle(getString(R.string.select_month));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        textViewMonth.setText(items[item]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        textViewYear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies the year list into the array form the dialog needs. The picked year is
                // stored as text and trimmed to two digits only when the request is built.
                final CharSequence[] items = yearList.toArray(new CharSequence[yearList.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(GuestFormActivity.this);
                builder.setTitle(getString(R.string.select_year));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        textViewYear.setText(items[item]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run top to bottom. The first one that fails shows a snackbar and
                // stops, and the request is sent only when all of them pass. Zip code and card
                // number are checked by length alone: at least 5 and at least 12 characters.
                Utils.hideKeyBoard(GuestFormActivity.this);
                if (editTextPhone.getText().length() == 0) {
                    Alert.snackbarOk(view, getString(R.string.enter_mobile));
                } else if (!Utils.isValidPhone(editTextPhone.getText().toString())) {
                    Alert.snackbarOk(view, getString(R.string.invalid_mobile));
                } else if (editTextEmail.getText().length() == 0) {
                    Alert.snackbarOk(view, getString(R.string.enter_email_id));
                } else if (!Utils.isValidEmail(editTextEmail.getText().toString())) {
                    Alert.snackbarOk(view, getString(R.string.enter_valid_email_id));
                } else if (editTextZipCode.getText().length() == 0) {
                    Alert.snackbarOk(view, getString(R.string.enter_zipcode));
                } else if (editTextZipCode.getText().length() < 5) {
                    Alert.snackbarOk(view, getString(R.string.enter_valid_zipcode));
                } else if (editTextCardNumber.getText().length() == 0) {
                    Alert.snackbarOk(view, getString(R.string.enter_card_number));
                } else if (editTextCardNumber.getText().length() < 12) {
                    Alert.snackbarOk(view, getString(R.string.invalid_card_number));
                } else if (textViewMonth.getText().length() == 0) {
                    Alert.snackbarOk(view, getString(R.string.select_month));
                } else if (textViewYear.getText().length() == 0) {
                    Alert.snackbarOk(view, getString(R.string.select_year));
                } else {
                    preAuthorizationAmount(GuestFormActivity.this);
                }
            }
        });

        // The filter's action is this class's fully qualified name. RECEIVER_NOT_EXPORTED blocks
        // broadcasts from other apps. The receiver field is set by its initializer before onCreate
        // runs, so it is non-null here.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(GuestFormActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Field initializer shared by onCreate, which registers it, and onDestroy, which unregisters
     * it.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Three things must all match before the screen closes: the "action" extra must equal
            // PORT_STATUS_UPDATE (ignoring case), "referNo" must equal this station's reference
            // number, and "portId" must equal this port's id. Any exception in these checks, such
            // as a missing extra, also finishes the activity.
            if (intent.getAction().equals(GuestFormActivity.class.getName())) {
                try {
                    if (intent.getExtras().getString("action").equalsIgnoreCase(AppConfig.PORT_STATUS_UPDATE) && intent.getExtras().getString("referNo").equalsIgnoreCase(stationShort.referNo) && intent.getExtras().getInt("portId") == port.id) {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling. onCreate's error path and the cancel
        // button rely on this method to close the screen.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty device token closes the screen. Otherwise this activity becomes the app-wide
        // current context stored in AppConfig.
        if (AppConfig.DEVICE_TOKEN.length() == 0) {
            finish();
        } else {
            AppConfig.CURRENT_CONTEXT = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the empty catch ignores that and any other exception.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * When Utils reports no connection, only a snackbar is shown. Otherwise a progress indicator
     * is shown, the request is built from the current field values, and it is enqueued
     * asynchronously. Both callback paths hide the progress indicator first.
     */
    private void preAuthorizationAmount(final Context context) {
        if (Utils.isOnline(context)) {
            Alert.showProgress(context);
            final PreAuthorizationRequest preAuthorizationRequest = new PreAuthorizationRequest();
            preAuthorizationRequest.stationId = stationShort.stationId;
            preAuthorizationRequest.portId = port.id;
            preAuthorizationRequest.email = editTextEmail.getText().toString();
            preAuthorizationRequest.phone = editTextPhone.getText().toString();
            preAuthorizationRequest.billingAddress = editTextAddress.getText().toString();
            preAuthorizationRequest.zipCode = editTextZipCode.getText().toString();
            preAuthorizationRequest.authorizeAmount = AppConfig.PAY_AS_YOU_GO_PRE_AUTHORIZATION_AMOUNT;
            preAuthorizationRequest.cardNo = editTextCardNumber.getText().toString();
            preAuthorizationRequest.expiryMonth = textViewMonth.getText().toString();
            // substring(2) keeps every character after the first two, so a four-digit year is sent
            // as its last two digits.
            preAuthorizationRequest.expiryYear = textViewYear.getText().toString().substring(2);
            preAuthorizationRequest.CVV = editTextCVV.getText().toString();
            // Retrofit delivers enqueue callbacks on the Android main thread, so the callbacks can
            // touch views and show dialogs directly.
            apiService.preAuthorizationAmount(preAuthorizationRequest).enqueue(new Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                    Alert.hideProgress();
                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);
                        // The Guest fields are copied from the request object rather than re-read
                        // from the form, so they hold exactly what was sent even if the fields
                        // were edited while the call was pending.
                        if (response.body().getStatus() == 200) {
                            Guest.email = preAuthorizationRequest.email;
                            Guest.mobile = preAuthorizationRequest.phone;
                            Guest.address = preAuthorizationRequest.billingAddress;
                            Guest.zipCode = preAuthorizationRequest.zipCode;
                            new WebSocketStart(GuestFormActivity.this, stationShort.stationId, stationShort.referNo, port.id, 0, Guest.mobile, true).start();
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.PREAUTHORIZATION_FAILED)) {
                            Alert.alertOkButton(context, null, getString(R.string.preauthorization_failed));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.INVALID_STATION_ID)) {
                            Alert.alertOkButton(context, null, getString(R.string.invalid_station_id));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.STATION_ALREADY_INUSE)) {
                            Alert.alertOkButton(context, null, getString(R.string.station_already_inuse));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.PHONE_NUMBER_ALREADY_REGISTERED)) {
                            Alert.alertGuestToLogin(context, getString(R.string.phone_number_already_registered_login_to_proceed));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.PHONE_NUMBER_ALREADY_INUSE)) {
                            Alert.alertOkButton(context, null, getString(R.string.phone_number_already_inuse));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.AMOUNT_REVERSED)) {
                            Alert.alertOkButton(context, null, getString(R.string.reversal_has_been_initiated));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.REVERSAL_FAILED)) {
                            Alert.alertOkButton(context, null, getString(R.string.reversal_failed));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.PORT_RESERVED)) {
                            Alert.alertOkButton(context, null, getString(R.string.port_reserved));
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.PORT_NOT_AVAILABLE)) {
                            Alert.alertOkButton(context, null, getString(R.string.port_not_available));
                        } else {
                            Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                        }
                    } else {
                        // Reached when the HTTP status is outside 2xx, whatever the body holds.
                        Alert.alertOkButton(context, null, getString(R.string.server_failed));
                    }
                }

                @Override
                public void onFailure(Call<StatusResponse> call, Throwable t) {
                    // Called when the network fails or the response cannot be converted. The
                    // snackbar is anchored on the continue button because no clicked view is
                    // available here.
                    Alert.hideProgress();
                    Alert.snackbarOk(buttonContinue, getString(R.string.server_failed));
                }
            });
        } else {
            Alert.snackbarOk(buttonContinue, getString(R.string.no_internet_connection));
        }
    }
}
