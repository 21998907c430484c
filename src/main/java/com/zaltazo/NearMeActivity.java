package com.zaltazo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stations near the driver. The port screen sends it its ports reload (PORT_UPDATE); this
 * screen keeps no list, so it shows only its name.
 */
public class NearMeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.screen_near_me));
        setContentView(textView);
    }
}
