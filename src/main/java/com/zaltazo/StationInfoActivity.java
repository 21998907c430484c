package com.zaltazo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A station's details, opened with the extra "stationId" (from the notify-me notification or
 * the charging session's station button). It shows the station id.
 */
public class StationInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.screen_station) + "\n" + String.format(getString(R.string.screen_station_id_d), getIntent().getIntExtra("stationId", 0)));
        setContentView(textView);
    }
}
