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

import com.zaltazo.Utils.AppConfig;

/**
 * The screen for a user who is not signed in, opened when there are no saved credentials or
 * the sign-in fails. It closes when the forced-update alert asks the app to close.
 */
public class PreLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.screen_welcome));
        setContentView(textView);

        // The receiver is not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(PreLoginActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Alert.alertForceToUpdateApp sends action CLOSE_APP.
            if (AppConfig.CLOSE_APP.equals(intent.getStringExtra("action"))) {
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
