package com.talvilor.android.services;

import android.app.Activity;

import com.talvilor.android.BuildConfig;
import com.talvilor.android.activities.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU library's service for this app; DfuActivity starts it.
 */
public class DfuService extends DfuBaseService {

    /**
     * Tapping the update notification opens this activity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
