/*
 * Shows the wallet balance in one centred TextView. onCreate shows the cached User.balance,
 * listens for broadcasts whose action is this class's name, then asks AutoRefresh for the balance;
 * each ADD_MONEY reply redraws the text until onDestroy stops listening.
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

import com.zaltazo.Class.User;
import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.AutoRefresh;
import com.zaltazo.Utils.Utils;

/**
 * The driver's wallet, opened from the low-balance and transaction notifications. It shows the
 * account balance, asks for it when it opens and updates it when money is added (ADD_MONEY).
 */
public class WalletActivity extends AppCompatActivity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        showBalance(User.balance);
        setContentView(textView);

        // The receiver is registered before the balance is requested, so the reply to that request
        // has a receiver to reach; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(WalletActivity.class.getName()), ContextCompat.RECEIVER_NOT_EXPORTED);
        AutoRefresh.accountBalance(this);
    }

    private void showBalance(double balance) {
        textView.setText(getString(R.string.screen_wallet) + "\n" + String.format(getString(R.string.screen_label_value), getString(R.string.screen_balance), AppConfig.currencySymbol() + Utils.currencyFormat(balance)));
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // AutoRefresh.accountBalance sends action ADD_MONEY with the new balance.
            if (AppConfig.ADD_MONEY.equals(intent.getStringExtra("action"))) {
                // When the broadcast has no balance extra, the cached User.balance is shown again.
                showBalance(intent.getDoubleExtra("balance", User.balance));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate; left registered, the receiver would keep
        // the destroyed activity alive.
        unregisterReceiver(broadcastReceiver);
    }
}
