/*
 * Reads a device address, title, day and that day's list of times from the starting intent. It
 * puts the title in the toolbar with an Up arrow and hands the other three to a
 * BandGestureDayDataFragment placed in the container; Up simply goes back.
 */
package com.talvilor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvilor.android.R;
import com.talvilor.android.fragments.BandGestureDayDataFragment;

import java.util.ArrayList;

/**
 * Shows the gesture times of one day, started by BandGestureGraphActivity.
 */
public class BandGestureDayDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_gesture_day_data);

        Toolbar toolbar = findViewById(R.id.band_gesture_day_data_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The keys are literal strings here, so they must match the ones the starting activity
        // puts; any missing extra arrives as null and is passed on as such.
        Intent intent = getIntent();
        String deviceAddress = intent.getStringExtra("device_address");
        String detailTitle = intent.getStringExtra("band_gesture_detail_title");
        ArrayList<String> timesOfDay = intent.getStringArrayListExtra("times_of_day");
        String day = intent.getStringExtra("day");

        if (actionBar != null) {
            actionBar.setTitle(detailTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // replace leaves only this fragment in the container, and the transaction is not added to
        // the back stack, so Back closes the activity.
        BandGestureDayDataFragment fragment = BandGestureDayDataFragment.newInstance(day, timesOfDay, deviceAddress);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.band_gesture_day_data_container, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
