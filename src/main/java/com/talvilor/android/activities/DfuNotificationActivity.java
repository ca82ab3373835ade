package com.talvilor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows no UI. onCreate always finishes it, first starting SplashActivity in a new task when this
 * is the task root.
 */
public class DfuNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
          If this activity is the root activity of the task, the app is not running
         */
        if (isTaskRoot()) {
            // Start the app before finishing
            final Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Now finish, which will drop the user in to the activity that was at the top of the task stack
        finish();
    }
}
