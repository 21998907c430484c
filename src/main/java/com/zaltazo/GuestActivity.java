/*
 * Lets a guest find a charging station without logging in, either by scanning a QR code or by
 * typing a station id or name. Both paths call stationIdFromReferNo, which resolves the reference
 * on the server and opens GuestStationInfoActivity when a non-zero station id comes back. The
 * scanner opens only while online and only once camera permission is granted; if the permission
 * has to be requested first, onRequestPermissionsResult opens the scanner. A local broadcast
 * receiver, keyed on this class's name, opens GuestChargingSessionActivity for a
 * charging-in-progress action and closes this screen for any other action. onResume starts
 * AutoRefresh.chargingSession whenever a device token is known.
 */
package com.zaltazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltazo.API.ApiClient;
import com.zaltazo.API.ApiInterface;
import com.zaltazo.API.StationIDFromRefNoResponse;
import com.zaltazo.Utils.Alert;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.AutoRefresh;
import com.zaltazo.Utils.ResponseMessage;
import com.zaltazo.Utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuestActivity extends AppCompatActivity {

    private ConstraintLayout constraintLayoutActionBar;
    private Button buttonQRScanner;
    private ImageButton imageButtonBack;
    private AutoCompleteTextView editTextStationId;
    private Button buttonSearchStationByID;

    private ApiInterface apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);

        constraintLayoutActionBar = findViewById(R.id.constraintLayoutActionBar);
        buttonQRScanner = findViewById(R.id.buttonQRScanner);
        imageButtonBack = findViewById(R.id.imageButtonBack);
        editTextStationId = findViewById(R.id.editTextStationId);
        buttonSearchStationByID = findViewById(R.id.buttonSearchStationByID);

        // Pushes the custom action bar down by the status bar height so that it starts below the
        // status bar.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) constraintLayoutActionBar.getLayoutParams();
        layoutParams.topMargin = Utils.getStatusBarHeight(this);
        constraintLayoutActionBar.setLayoutParams(layoutParams);

        //API Call initiate
        apiService = ApiClient.getClient().create(ApiInterface.class);

        // An empty adapter, so the search field offers no suggestions at this point.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[0]);
        editTextStationId.setAdapter(adapter);

        buttonQRScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first; when offline, the user gets a snackbar and is
                // never asked for camera permission.
                if (Utils.isOnline(GuestActivity.this)) {
                    if (ContextCompat.checkSelfPermission(GuestActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        // The scanner is not opened here; onRequestPermissionsResult opens it once
                        // the user grants access.
                        ActivityCompat.requestPermissions(GuestActivity.this, new String[]{android.Manifest.permission.CAMERA}, AppConfig.CAMERA_ACCESS_PERMISSIONS_REQUEST);

                    } else {
                        startActivityForResult(new Intent(getBaseContext(), QRCodeScannerActivity.class), AppConfig.QR_SCANNER_REQUEST_CODE);
                    }
                } else {
                    Alert.snackbarOk(buttonQRScanner, getString(R.string.no_internet_connection));
                }
            }
        });

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        buttonSearchStationByID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(GuestActivity.this);
                // Only a completely empty field is rejected; text made only of spaces is still
                // sent to the server.
                if (editTextStationId.getText().toString().isEmpty()) {
                    Alert.snackbarOk(v, getString(R.string.enter_station_id_or_name));
                } else {
                    // Passing true selects the "station id or name" wording for the not-found
                    // message.
                    stationIdFromReferNo(GuestActivity.this, editTextStationId.getText().toString(), true);
                }
            }
        });

        // Registered as not exported with the class name as the action, so only this app's
        // broadcasts sent with that action reach this receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(GuestActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to broadcasts sent with this class's name as the action.
            if (intent.getAction().equals(GuestActivity.class.getName())) {
                try {
                    // Missing extras or a missing action throw here, and the catch closes the
                    // screen, just as an unrecognised action does.
                    String action = intent.getExtras().getString("action");

                    if (action.equalsIgnoreCase(AppConfig.CHARGING_IN_PROGRESS)) {
                        startActivity(new Intent(getBaseContext(), GuestChargingSessionActivity.class));
                    } else {
                        finish();
                    }

                } catch (Exception e) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the scanner returns no data intent, the null access throws and the catch ignores it,
        // so nothing happens.
        if (requestCode == AppConfig.QR_SCANNER_REQUEST_CODE) {
            try {
                if (data.getStringExtra("result") != null) {
                    if (data.getStringExtra("result").length() > 0) {
                        // Keeps the text after the last slash: "a/b/ABC123" gives "ABC123"; text
                        // with no slash is used whole, because lastIndexOf returns -1; a trailing
                        // slash leaves an empty string, which shows the invalid-QR message.
                        String referNo = data.getStringExtra("result").substring(data.getStringExtra("result").lastIndexOf("/") + 1, data.getStringExtra("result").length());

                        if (referNo.length() > 0) {
                            stationIdFromReferNo(this, referNo, false);
                        } else {
                            Alert.snackbarOk(buttonQRScanner, getString(R.string.invalid_QR_code));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConfig.CAMERA_ACCESS_PERMISSIONS_REQUEST) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checks the permission again before opening the scanner, in addition to the
                    // grant result.
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(getBaseContext(), QRCodeScannerActivity.class), AppConfig.QR_SCANNER_REQUEST_CODE);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called as well as the default back handling, so the activity is removed after
        // the default behaviour runs.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The charging-session refresh is skipped while no device token is known;
        // FullscreenActivity fills this field from storage or Firebase.
        if (AppConfig.DEVICE_TOKEN.length() > 0)
            AutoRefresh.chargingSession(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver was registered in onCreate; any exception raised while unregistering is
            // ignored.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    //Looks up the station id for a reference number from a QR code or the search field
    private void stationIdFromReferNo(Context context, String referNo, boolean keyBoard) {
        // When offline, no request is made and the snackbar is anchored to the search field.
        if (Utils.isOnline(context)) {
            // The progress indicator is shown before the request and hidden at the start of both
            // callbacks.
            Alert.showProgress(context);
            Call<StationIDFromRefNoResponse> call = apiService.guestStationIdFromReferNo(referNo, AppConfig.ORG_ID, AppConfig.timestamp());
            call.enqueue(new Callback<StationIDFromRefNoResponse>() {
                @Override
                public void onResponse(Call<StationIDFromRefNoResponse> call, Response<StationIDFromRefNoResponse> response) {
                    Alert.hideProgress();
                    if (response.isSuccessful()) {
                        Utils.printResponseTime(response);
                        if (response.body().getStatus() == 200) {
                            // A station id of 0 with status 200 is treated as not found, the same
                            // as the STATION_ID_NOT_EXISTS message.
                            if (response.body().getData().getStationId() != 0) {
                                startActivity(new Intent(getBaseContext(), GuestStationInfoActivity.class).putExtra("stationId", response.body().getData().getStationId()));
                            } else {
                                if (keyBoard)
                                    Alert.alertOkButton(context, null, getString(R.string.invalid_station_id_or_name));
                                else
                                    Alert.alertOkButton(context, null, getString(R.string.invalid_station_id));
                            }
                        } else if (response.body().getMessage().equalsIgnoreCase(ResponseMessage.STATION_ID_NOT_EXISTS)) {
                            if (keyBoard)
                                Alert.alertOkButton(context, null, getString(R.string.invalid_station_id_or_name));
                            else
                                Alert.alertOkButton(context, null, getString(R.string.invalid_station_id));
                        } else {
                            Alert.alertOkButton(context, null, getString(R.string.somthing_went_wrong));
                        }
                    } else {
                        // An HTTP error shows a dialog, while a transport failure in onFailure
                        // shows only a snackbar.
                        Alert.alertOkButton(context, null, getString(R.string.server_failed));
                    }
                }

                @Override
                public void onFailure(Call<StationIDFromRefNoResponse> call, Throwable t) {
                    Alert.hideProgress();
                    Alert.snackbarOk(editTextStationId, getString(R.string.server_failed));
                }
            });
        } else {
            Alert.snackbarOk(editTextStationId, getString(R.string.no_internet_connection));
        }
    }
}
