/*
 * Runs InitialCalibrationActivity against a SimulatedBand through hand choice, area choice,
 * gesture training and verification, then checks what the band, the Realm store and preferences
 * hold. The helpers chain: pickArea picks an area, openTraining reaches the training screen,
 * startTraining lets the 3 s arm pause pass until the band trains the slot, makeGesture and
 * recordGesture perform the gesture and pass the success screen, and trainAndVerify joins these
 * and has the band notice the gesture to reach the yes/no question. Screens change after band
 * events, so most steps poll with Bands.waitFor instead of asserting at once.
 */
package com.talvilor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvilor.android.Bands;
import com.talvilor.android.Constants;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.R;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.rx.RxBluetoothHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Training a gesture on the band stand-in, screen by screen. The fragments' timers run on the io
 * and computation schedulers, both swapped for one TestScheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialCalibrationActivityTest {

    private static final String MAC = "C0:FF:EE:00:00:06";

    /**
     * One scheduler for both io and computation, so a single advanceTimeBy moves every fragment
     * timer.
     */
    private final TestScheduler time = new TestScheduler();
    private SimulatedBand band;
    /**
     * Replaced by each start call; leave tears down whichever screen is current.
     */
    private ActivityController<InitialCalibrationActivity> controller;
    private InitialCalibrationActivity activity;

    @Before
    public void setUp() {
        band = Bands.nearby(MAC, "Talvi");
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> time);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
    }

    @After
    public void tearDown() {
        // Drops the connection the activity opened to MAC before RxJava is reset.
        RxBluetoothHolder.getInstance(RuntimeEnvironment.getApplication()).disconnect(MAC);
        RxJavaPlugins.reset();
    }

    @Test
    public void aNewBandIsTrainedAndRecorded() {
        start(Constants.ADD_BAND, null);
        // The band buzzes once when the new-band flow opens; send again causes the second buzz.
        Bands.waitFor(() -> band.getBuzzCount() == 1);
        click(R.id.ic_select_hand_left_button);
        click(R.id.ic_select_hand_send_again_button);
        Bands.waitFor(() -> band.getBuzzCount() == 2);
        click(R.id.ic_select_hand_next_button);
        pickArea("Hair, left side");
        trainAndVerify(1);
        click(R.id.ic_training_check_yes);
        Bands.waitFor(activity::isFinishing);

        // Hair, left side is stored as area 3 in slot 1, the left hand as 1 on the band and LEFT
        // in the store.
        assertEquals(3, band.getSlotPullAreaId(1));
        assertEquals(1, band.getHand());
        assertEquals(Constants.LEFT, BandAppDataHelper.INSTANCE.getBandForSerialNumber(MAC).getBandSide());
        PreferencesHelper preferences = PreferencesHelper.getInstance();
        // MAC becomes the only configured device and the first-gesture flag is set.
        assertEquals(Collections.singleton(MAC), preferences.getStringSetInSharedPreferences(Constants.CONFIGURED_DEVICES));
        assertTrue(preferences.getBooleanInSharedPreferences(Constants.PREF_FIRST_GESTURE_TRAINED));
    }

    @Test
    public void anAreaIsAddedInAnotherSlot() {
        band.setHand(2);
        // Slot 1 already holds area 3, so Forehead goes into slot 2 as area 5 and slot 1 keeps 3.
        band.setSlot(1, 2, 3, "", Constants.POSTURE_RANGE_NARROW, 100, 0);
        // With the hand already on the band, add-area starts at the area list without the hand
        // step.
        start(Constants.ADD_PULL_AREA, Constants.RIGHT);
        pickArea("Forehead");
        trainAndVerify(2);
        click(R.id.ic_training_check_yes);
        Bands.waitFor(activity::isFinishing);

        assertEquals(5, band.getSlotPullAreaId(2));
        assertEquals(3, band.getSlotPullAreaId(1));
    }

    @Test
    public void aFullBandTakesNoArea() {
        // All four slots taken: an area can still be tapped but Next stays disabled.
        for (int slot = 1; slot <= 4; slot++) {
            band.setSlot(slot, 2, slot, "", Constants.POSTURE_RANGE_NARROW, 100, 0);
        }
        start(Constants.ADD_PULL_AREA, Constants.LEFT);
        clickable("Forehead").performClick();
        assertFalse(view(R.id.ic_area_selection_next_button).isEnabled());
    }

    @Test
    public void answeringNoOrRunningOutOfTimeTrainsAgain() {
        band.setHand(1);
        start(Constants.ADD_PULL_AREA, Constants.LEFT);
        pickArea("Forehead");
        trainAndVerify(1);
        // No empties slot 1 and returns to the training start screen.
        click(R.id.ic_training_check_no);
        Bands.waitFor(() -> band.getSlotState(1) == 0);
        assertText(R.id.training_title, R.string.training_time_title);

        openTraining();
        startTraining(1);
        // 25 s with no gesture shows the time-out dialog; its positive button stops training on
        // the band.
        time.advanceTimeBy(25, TimeUnit.SECONDS);
        Bands.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bands.waitFor(() -> band.getTrainingSlot() == 0);
        assertText(R.id.training_title, R.string.training_time_title);

        // A gesture made just before the time-out is kept
        openTraining();
        startTraining(1);
        // 24 s then a gesture and the 3 s success screen make 27 s, past the 25 s limit, yet the
        // time-out dialog stays closed, so the gesture cancels it.
        time.advanceTimeBy(24, TimeUnit.SECONDS);
        recordGesture();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertText(R.id.training_title, R.string.training_time_check_it_title);
        // A recorded gesture leaves slot 1 in state 2.
        assertEquals(2, band.getSlotState(1));
    }

    @Test
    public void leavingDuringTrainingEndsItsPauses() {
        List<Throwable> errors = new ArrayList<>();
        // Any error raised after the screens are gone lands here instead of being rethrown.
        RxJavaPlugins.setErrorHandler(errors::add);
        band.setHand(1);
        // During the pause for the arm
        start(Constants.ADD_PULL_AREA, Constants.LEFT);
        pickArea("Forehead");
        openTraining();
        // Left during the 3 s pause before training starts.
        leave();
        // On the success screen
        start(Constants.ADD_PULL_AREA, Constants.LEFT);
        pickArea("Forehead");
        openTraining();
        startTraining(1);
        makeGesture();
        // Left during the 3 s success screen, the second timer that outlives the activity.
        leave();
        assertEquals(Collections.emptyList(), errors);
    }

    private void start(int calibrationType, String side) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitialCalibrationActivity.class);
        intent.putExtra(Constants.INITIAL_CALIB_SEGMENT, calibrationType);
        intent.putExtra(Constants.ADD_PULL_AREA_DEVICE, MAC);
        // Null for ADD_BAND, where the side is chosen on screen.
        intent.putExtra(Constants.ADD_PULL_AREA_SIDE, side);
        controller = Robolectric.buildActivity(InitialCalibrationActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The 3 s pauses of the training screen pass after the activity is gone. */
    private void leave() {
        // Destroyed first, so the 3 s timers fire with no activity left, and idle runs anything
        // they post.
        controller.pause().stop().destroy();
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Once the band's slots opened the area list. */
    private void pickArea(String name) {
        clickable(name).performClick();
        click(R.id.ic_area_selection_next_button);
    }

    /** From the gesture start screen to the yes/no question after the band noticed the gesture. */
    private void trainAndVerify(int slot) {
        openTraining();
        startTraining(slot);
        recordGesture();
        // After recording, the same two clicks lead to the verification screen instead of
        // training.
        openTraining();
        band.noticeGesture();
        // Polls because the question appears only after the band reports the gesture.
        Bands.waitFor(() -> view(R.id.ic_training_check_yes) != null);
    }

    /** From the gesture start screen to the training (or verification) screen. */
    private void openTraining() {
        click(R.id.ic_area_selection_next_button);
        click(R.id.ic_training_start_button);
        // The animation view is on both the training and verification screens, so it marks either
        // as open.
        Bands.waitFor(() -> view(R.id.training_animation) != null);
    }

    /** The pause for the arm to move, then the band starts training in the slot. */
    private void startTraining(int slot) {
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        // Polled because the band enters training only after the pause ends and the command
        // reaches it.
        Bands.waitFor(() -> band.getTrainingSlot() == slot);
    }

    /** The user makes the gesture and the success screen shows. */
    private void makeGesture() {
        band.performTrainingGesture();
        Bands.waitFor(() -> ((TextView) view(R.id.ic_training_timer_title)).getText()
                .equals(activity.getString(R.string.gesture_recorded)));
    }

    /** The success screen stays 3 s, then verification starts. */
    private void recordGesture() {
        makeGesture();
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        Bands.waitFor(() -> view(R.id.training_title) != null);
    }

    private void click(int id) {
        // Fragments swap asynchronously, so the view may not exist yet.
        Bands.waitFor(() -> view(id) != null);
        view(id).performClick();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void assertText(int id, int text) {
        assertEquals(activity.getString(text), ((TextView) view(id)).getText().toString());
    }

    /** Once the screen shows the text. */
    private View clickable(String text) {
        // Polled until the text exists, then searched again to return the match.
        Bands.waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a TextView whose text matches exactly, returning the nearest view up
     * its ancestor chain that has click listeners.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    // A match without listeners is replaced by its parent, and a view with
                    // listeners passes up unchanged: a plain label inside a clickable row inside a
                    // list returns the row. If no ancestor has listeners, the top view searched is
                    // returned.
                    return found.hasOnClickListeners() ? found : view;
                }
            }
        }
        return null;
    }
}
