/*
 * Starts the application lazily inside one test, checks its start-up work, then follows the
 * package's launch intent through the splash screen to MainActivity with no bands set up. Timber
 * trees are uprooted before and after, so the only trees seen are the ones this start plants.
 */
package com.talvilor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.talvilor.android.Bands;
import com.talvilor.android.R;
import com.talvilor.android.TalviLorApplication;
import com.talvilor.android.logger.CrashlyticsLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Timber.uprootAll();
    }

    /** Lazy: the Application starts inside the test, after trees planted by earlier tests are gone. */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void theLauncherSetsUpTheAppAndLandsOnMe() throws Exception {
        Timber.uprootAll();
        // Cleared before the application exists, so a matching line can only come from this start.
        Crashlytics.logLines.clear();
        // With lazy loading, this first getApplication call creates the application and runs its
        // start-up.
        Context context = RuntimeEnvironment.getApplication();
        TalviLorApplication application = (TalviLorApplication) context;
        assertNotNull(application.getRxBluetoothComponent());
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof CrashlyticsLogger));
        assertTrue(Crashlytics.logLines.stream().anyMatch(line -> line.msg.equals("STARTING APPLICATION")));

        Bands.prepareBluetooth();
        // The launcher activity is resolved from the manifest and loaded by its class name rather
        // than named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The splash screen hands off to MainActivity and finishes itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Polled until the empty-state view exists, then checked for the no-bands text.
        Bands.waitFor(() -> main.findViewById(R.id.no_band_text) != null);
        assertTrue(main.findViewById(R.id.no_band_text).isShown());
        assertEquals(context.getString(R.string.no_bands),
                ((TextView) main.findViewById(R.id.no_band_text)).getText().toString());
        // With no band the Me button stays disabled.
        assertFalse(main.findViewById(R.id.main_me_button).isEnabled());
    }
}
