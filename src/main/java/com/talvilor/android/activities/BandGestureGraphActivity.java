/*
 * Shows a gesture graph fragment for one band, chosen by the device address and hand passed in the
 * intent, under a toolbar titled from the intent. When the fragment reports a chosen day, the
 * activity opens a day detail screen with that day's times plus the address and title it was
 * started with.
 */
package com.talvilor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvilor.android.R;
import com.talvilor.android.fragments.BandGestureGraphFragment;

import java.util.ArrayList;

public class BandGestureGraphActivity extends AppCompatActivity
        implements BandGestureGraphFragment.OnFragmentInteractionListener {

    /**
     * Request code for the day detail screen.
     */
    private static final int BAND_GESTURE_DATA = 1;
    private String detailTitle;
    private String deviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_gesture_graph);

        Toolbar toolbar = findViewById(R.id.manage_band_graph_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Placeholder title, replaced below by the intent's title when an intent is present.
            actionBar.setTitle("Manage Gesture Data");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        if (intent != null) {
            deviceAddress = intent.getStringExtra("device_address");
            String bandHand = intent.getStringExtra("band_hand");
            detailTitle = intent.getStringExtra("band_gesture_detail_title");
            actionBar.setTitle(detailTitle);

            // Runs on every onCreate, including recreation, so each time a new fragment replaces
            // whatever the container holds.
            BandGestureGraphFragment graphFragment = BandGestureGraphFragment.newInstance(deviceAddress, bandHand);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.manage_band_graph_container, graphFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is handled as Back, popping this screen.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showTimesForDay(String day, ArrayList<String> timesOfDay) {
        Intent intent = new Intent(this, BandGestureDayDataActivity.class);
        intent.putExtra("device_address", deviceAddress);
        intent.putExtra("band_gesture_detail_title", detailTitle);
        intent.putExtra("times_of_day", timesOfDay);
        intent.putExtra("day", day);
        startActivityForResult(intent, BAND_GESTURE_DATA);
    }
}
