/*
 * Rebuilds the ChargingActivity from its JSON extra and shows each value as a labelled line in a
 * single centred TextView. Every line uses the label-value format string, and the numbers go
 * through the Utils formatters.
 */
package com.zaltazo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltazo.Class.ChargingActivity;
import com.zaltazo.Utils.Utils;
import com.google.gson.Gson;

/**
 * The summary of a finished charging session, opened from ChargingSessionActivity with the
 * extra "chargingActivity" (a ChargingActivity as JSON). It shows the station, port, session,
 * energy, duration and total.
 */
public class ChargingActivityInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gson returns null for a null string, so a missing extra makes the first field read below
        // throw; the extra must always be supplied.
        ChargingActivity chargingActivity = new Gson().fromJson(getIntent().getStringExtra("chargingActivity"), ChargingActivity.class);
        // The format takes two values, a label and then a value, and each line below fills it that
        // way.
        String format = getString(R.string.screen_label_value);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        // The total's symbol comes from the currency code and symbol together, followed by the
        // formatted total.
        textView.setText(getString(R.string.screen_charging_activity)
                + "\n" + chargingActivity.stationName
                + "\n" + chargingActivity.stationAddress
                + "\n" + String.format(format, getString(R.string.screen_port), chargingActivity.port)
                + "\n" + String.format(format, getString(R.string.screen_session_id), chargingActivity.sessionId)
                + "\n" + String.format(format, getString(R.string.screen_energy), Utils.kWhFormat(chargingActivity.kWhUsed))
                + "\n" + String.format(format, getString(R.string.screen_duration), Utils.hHMMSS(chargingActivity.duration))
                + "\n" + String.format(format, getString(R.string.screen_total), Utils.currencySymbol(chargingActivity.currencyCode, chargingActivity.currencySymbol) + Utils.currencyFormat(chargingActivity.total)));
        setContentView(textView);
    }
}
