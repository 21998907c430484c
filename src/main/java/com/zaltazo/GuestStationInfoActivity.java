package com.zaltazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * A station's details for a guest, opened with the extra "stationId" from the guest search. It
 * shows the station id, and closes when the guest chooses to sign in.
 */
public class GuestStationInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.screen_station) + "\n" + String.format(getString(R.string.screen_station_id_d), getIntent().getIntExtra("stationId", 0)));
        setContentView(textView);

        // The receiver is not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(GuestStationInfoActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Port updates (PORT_UPDATE, PORT_STATUS_UPDATE) carry an "action" extra and leave
            // the screen open. Alert.alertGuestToLogin sends none, and that closes it.
            if (intent.getStringExtra("action") == null) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }
}
