/*
 * Tests the About tab, reached by opening the main screen and tapping its About button. One test
 * reads the version text and checks that the help button starts a mail view intent. The other
 * long-presses the app icon to answer the cloud-logging dialog first yes and then no. After each
 * answer it checks the stored preference and whether a Timber line lands in the database under the
 * signed-in user's path for the day.
 */
package com.talvilor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.R;
import com.talvilor.android.activities.MainActivity;
import com.talvilor.android.logger.LogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/** The About tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTermsFragmentTest {

    @Test
    public void showsTheVersionAndMailsForHelp() {
        MainActivity activity = openAbout();
        assertEquals("Version 1.2.1", ((TextView) activity.findViewById(R.id.version_code)).getText().toString());

        activity.findViewById(R.id.about_me_view_faq).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The spaces in the subject are percent-encoded in the mailto URI.
        assertEquals(Uri.parse("mailto:support@company.example?subject=Keen%20App%20help"), mail.getData());
    }

    @Test
    public void aLongPressOnTheIconTurnsCloudLoggingOnAndOff() {
        // The sign-in lasts for the process: start signed out
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
        MainActivity activity = openAbout();

        // Answering yes turns the preference on and leaves a user signed in, whose uid begins the
        // log path.
        answerCloudLogging(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferencesHelper.getInstance().getBooleanInSharedPreferences("enableFirebaseLogging"));
        // Log keys begin with the uid and then the day as two-digit year, month and day; Locale.US
        // keeps the digits ASCII.
        String uidAndDay = FirebaseAuth.getInstance().getCurrentUser().getUid() + "/"
                + new SimpleDateFormat("yy_MM_dd", Locale.US).format(new Date()) + "/";
        Timber.d("cloud logging on");
        assertEquals(1, storedLines(uidAndDay, "cloud logging on"));

        answerCloudLogging(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferencesHelper.getInstance().getBooleanInSharedPreferences("enableFirebaseLogging"));
        Timber.d("cloud logging off");
        // An empty path matches every key, so after the no answer this line was stored nowhere.
        assertEquals(0, storedLines("", "cloud logging off"));
    }

    private static MainActivity openAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_about_button).performClick();
        // Runs the posted tab switch so the About views exist before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void answerCloudLogging(MainActivity activity, int button) {
        // performLongClick returns true only if a listener handled the press, here by opening the
        // dialog.
        assertTrue(activity.findViewById(R.id.habit_aware_icon).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets work posted by the answer run before the caller checks the preference and the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many log lines ending with the text are stored under the path. */
    private static long storedLines(String path, String text) {
        // Each stored value is cast to LogData and matched on its getM text; entries under other
        // paths are skipped.
        return FirebaseDatabase.getInstance().stored.entrySet().stream().filter(entry -> entry.getKey().startsWith(path)
                && ((LogData) entry.getValue()).getM().endsWith(text)).count();
    }
}
