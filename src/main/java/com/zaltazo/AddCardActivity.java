package com.zaltazo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltazo.Utils.AppConfig;
import com.zaltazo.Utils.Utils;

/**
 * Paying with a new card, opened from AddMoneyActivity with the extras "amount" (Double) and
 * "type" (AppConfig.ADD_MONEY). It shows what the card would pay for and the amount.
 */
public class AddCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String amount = AppConfig.currencySymbol() + Utils.currencyFormat(getIntent().getDoubleExtra("amount", 0));
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.screen_add_card) + "\n" + String.format(getString(R.string.screen_label_value), getIntent().getStringExtra("type"), amount));
        setContentView(textView);
    }
}
