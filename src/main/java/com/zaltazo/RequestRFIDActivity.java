/*
 * Shows a centred text with the screen's name and closes itself on any broadcast whose action is
 * this class's full name, whatever extras it carries. The receiver is registered in onCreate with
 * RECEIVER_NOT_EXPORTED, so only this app's broadcasts reach it, and it is unregistered in
 * onDestroy.
 */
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
 * Ordering an RFID card. It closes when the order-success alert is confirmed.
 */
public class RequestRFIDActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.screen_request_rfid_card));
        setContentView(textView);

        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(RequestRFIDActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Alert.alertRFIDRequestSuccess sends this screen's class name; any such broadcast
            // closes it.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the closed screen would keep its
        // receiver registered and leak it.
        unregisterReceiver(broadcastReceiver);
    }
}
