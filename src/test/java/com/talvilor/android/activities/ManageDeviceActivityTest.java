/*
 * Opens ManageDeviceActivity for a band left as set-up leaves it, with the left hand on the band,
 * a row in the Realm store and MAC in the configured devices. The tests then check the gesture
 * list, band details, settings and deletion against both the band and the app's store. Values
 * arrive after the band is read, so checks poll with Bands.waitFor, and dialogs are answered
 * through ShadowDialog. row waits for a view holder, swipeAway builds a finger drag from touch
 * events, and confirm presses the latest dialog's positive button.
 */
package com.talvilor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.Bands;
import com.talvilor.android.Constants;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.R;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.rx.RxBluetoothHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

/** A set-up band's page, gestures and settings, checked on the band stand-in and in the app's store. */
@RunWith(RobolectricTestRunner.class)
public class ManageDeviceActivityTest {

    private static final String MAC = "C0:FF:EE:00:00:07";

    private SimulatedBand band;

    @Before
    public void setUp() {
        Bands.prepareBluetooth();
        // Battery 80 here is what the page shows as "80%".
        band = new SimulatedBand(MAC, "Keen", "SN-0007", SimulatedBand.CURRENT_FIRMWARE_REVISION, 80, false);
        band.advertise();
        // As set-up leaves a band
        band.setHand(1);
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(MAC, Constants.LEFT, "", true);
        PreferencesHelper preferences = PreferencesHelper.getInstance();
        preferences.saveStringSetInSharedPreferences(Constants.CONFIGURED_DEVICES, new HashSet<>(Collections.singleton(MAC)));
        preferences.saveBooleanInSharedPreferences(Constants.PREF_FIRST_DETECTION_SHOWN, true);
    }

    @Test
    public void manageABand() {
        // All four slots used, so adding an area is disabled. Area 5 labelled Brow shows as
        // "Forehead (Brow)", and slot 2, with a different state, shows as Disabled.
        band.setSlot(1, 2, 5, "Brow", Constants.POSTURE_RANGE_NARROW, 100, 0);
        band.setSlot(2, 1, 16, "", Constants.POSTURE_RANGE_WIDE, 50, 0);
        band.setSlot(3, 2, 11, "", Constants.POSTURE_RANGE_NARROW, 100, 0);
        band.setSlot(4, 2, 14, "", Constants.POSTURE_RANGE_NARROW, 100, 0);
        ManageDeviceActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.device_menu_pull_area_rv);
        View addArea = activity.findViewById(R.id.ic_area_selection_next_button);
        Bands.waitFor(() -> list.getAdapter().getItemCount() == 4);

        assertEquals("80%", text(activity, R.id.battery_percentage));
        assertEquals("Forehead (Brow)", text(row(list, 0).findViewById(R.id.device_menu_area_label)));
        assertEquals("All good", text(row(list, 0).findViewById(R.id.band_status)));
        assertEquals("Chest", text(row(list, 1).findViewById(R.id.device_menu_area_label)));
        assertEquals("Disabled", text(row(list, 1).findViewById(R.id.band_status)));
        assertFalse(addArea.isEnabled());

        // Each tap on the side label shows the next item: serial number, firmware, then back to
        // side and name, so three taps return to "Left(Keen)".
        String[] labels = {"SN-0007", SimulatedBand.CURRENT_FIRMWARE_REVISION, "Left(Keen)"};
        assertEquals("Left(Keen)", text(activity, R.id.band_side));
        for (String label : labels) {
            activity.findViewById(R.id.band_side).performClick();
            assertEquals(label, text(activity, R.id.band_side));
        }

        // A battery change reaches the open page without reopening it.
        band.setBatteryLevel(42);
        Bands.waitFor(() -> text(activity, R.id.battery_percentage).equals("42%"));

        // Back on the question brings the swiped row back in place
        swipeAway(list, 1);
        // Cancelling the delete question is the Back case.
        ShadowDialog.getLatestDialog().cancel();
        // Gives the swipe-back animation time before the row's offset is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Drawing runs the list's item decorations, which restore the swiped row's position.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(0f, row(list, 1).getTranslationX(), 0f);
        // until the list is laid out again its rows have no position, and a tap opens nothing
        View first = list.getChildAt(0);
        // After a data change the holders have no adapter position until the next layout, so the
        // tap must be ignored.
        list.getAdapter().notifyDataSetChanged();
        first.findViewById(R.id.manage_gesture).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        swipeAway(list, 1);
        confirm();
        // Deleting row 1 empties slot 2 only; slot 1 stays recorded and the list drops to 3 rows.
        Bands.waitFor(() -> band.getSlotState(2) == 0);
        assertEquals(2, band.getSlotState(1));
        assertEquals(3, list.getAdapter().getItemCount());

        // With 3 areas, adding is enabled and opens the area flow for MAC on the left side.
        addArea.performClick();
        Intent setUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitialCalibrationActivity.class.getName(), setUp.getComponent().getClassName());
        assertEquals(Constants.ADD_PULL_AREA, setUp.getIntExtra(Constants.INITIAL_CALIB_SEGMENT, 0));
        assertEquals(MAC, setUp.getStringExtra(Constants.ADD_PULL_AREA_DEVICE));
        assertEquals(Constants.LEFT, setUp.getStringExtra(Constants.ADD_PULL_AREA_SIDE));
    }

    @Test
    public void bandSettings() {
        ManageDeviceActivity activity = openSettings();

        // The first tap opens the name field and the second saves, writing the name to both the
        // store and the band.
        click(activity, R.id.nickname_edit_save);
        ((EditText) activity.findViewById(R.id.nickname_value_edit)).setText("Runner");
        click(activity, R.id.nickname_edit_save);
        Bands.waitFor(() -> "Runner".equals(BandAppDataHelper.INSTANCE.getBandForSerialNumber(MAC).getBandName()));
        assertEquals("Runner", band.getName());
        assertEquals("Runner", text(activity, R.id.nickname_value));

        // Each intensity or duration choice buzzes the band once as a preview.
        click(activity, R.id.int_max_button);
        Bands.waitFor(() -> band.getBuzzCount() == 1);
        click(activity, R.id.dur_min_button);
        Bands.waitFor(() -> band.getBuzzCount() == 2);
        assertEquals(Constants.BUZZ_INTENSITY_HIGH, band.getVibrationIntensity());
        assertEquals(Constants.BUZZ_DURATION_LOW, band.getVibrationDuration());

        // Switching limiting on sets the ON duration and a count of 4. Max two lowers the count to
        // 2, and switching off keeps the count and leaves the hand as it was.
        click(activity, R.id.vibration_limiting_switch);
        Bands.waitFor(() -> band.getThrottleDuration() == Constants.THROTTLE_DURATION_ON);
        assertEquals(4, band.getThrottleCount());
        click(activity, R.id.max_two_button);
        Bands.waitFor(() -> band.getThrottleCount() == 2);
        click(activity, R.id.vibration_limiting_switch);
        Bands.waitFor(() -> band.getThrottleDuration() == Constants.THROTTLE_DURATION_OFF);
        assertEquals(2, band.getThrottleCount());
        assertEquals(1, band.getHand());
        // A new name keeps the vibration limit, and one longer than the band's 12 bytes is cut
        click(activity, R.id.nickname_edit_save);
        ((EditText) activity.findViewById(R.id.nickname_value_edit)).setText("Morning Runner");
        click(activity, R.id.nickname_edit_save);
        // "Morning Runner" has 14 characters and the band keeps the first 12, "Morning Runn".
        Bands.waitFor(() -> "Morning Runn".equals(band.getName()));
        assertEquals(2, band.getThrottleCount());

        CompoundButton dataSync = activity.findViewById(R.id.track_activity_switch);
        assertTrue(dataSync.isChecked());
        dataSync.performClick();
        // Checked without waiting, so turning off data sync updates the store on the click.
        assertFalse(BandAppDataHelper.INSTANCE.getBandForSerialNumber(MAC).isAutoAsyncLogDataEnabled());

        // Snooze starts at 7 minutes, so one step up gives 8 minutes or 480 s on the band, and one
        // step down returns to 420 s.
        click(activity, R.id.increase_snooze);
        assertEquals("8 minutes", text(activity, R.id.snooze_duration_value));
        Bands.waitFor(() -> band.getSnoozeSeconds() == 8 * 60);
        click(activity, R.id.decrease_snooze);
        Bands.waitFor(() -> band.getSnoozeSeconds() == 7 * 60);

        click(activity, R.id.delete_band_button);
        confirm();
        // Deleting a band with no areas finishes the page, clears the band's hand, disconnects it
        // and drops MAC from the configured devices.
        Bands.waitFor(() -> activity.isFinishing() && band.getHand() == 0);
        assertTrue(RxBluetoothHolder.getInstance(activity).getConnectedDevices().isEmpty());
        assertFalse(PreferencesHelper.getInstance().checkIfStringInSet(Constants.CONFIGURED_DEVICES, MAC));
    }

    @Test
    public void aBandWithAreasIsNotDeleted() {
        // One slot in use is enough to block deletion.
        band.setSlot(1, 2, 5, "", Constants.POSTURE_RANGE_NARROW, 100, 0);
        ManageDeviceActivity activity = openSettings();

        click(activity, R.id.delete_band_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_message), text(dialog.findViewById(android.R.id.message)));
        // The warning has only one button, and confirming it deletes nothing.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        confirm();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals(1, band.getHand());
        assertTrue(PreferencesHelper.getInstance().checkIfStringInSet(Constants.CONFIGURED_DEVICES, MAC));

        // From a gesture's page the settings open at once, and know of the gesture too
        ManageDeviceActivity fromGesture = Robolectric.buildActivity(ManageDeviceActivity.class,
                intent().putExtra(Constants.SHOULD_SKIP_TO_DEVICE_DETAILS, true)).setup().get();
        // With SHOULD_SKIP_TO_DEVICE_DETAILS the settings open without tapping details.
        Bands.waitFor(() -> fromGesture.findViewById(R.id.delete_band_button) != null);
        click(fromGesture, R.id.delete_band_button);
        assertEquals(activity.getString(R.string.delete_message),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    @Test
    public void theSettingsWaitForTheBandAndStayThroughARotation() {
        ActivityController<ManageDeviceActivity> screen =
                Robolectric.buildActivity(ManageDeviceActivity.class, intent()).setup();
        View details = screen.get().findViewById(R.id.device_details);
        Bands.waitFor(details::isEnabled);
        details.performClick();
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // before the band has told its settings, snooze does nothing
        click(screen.get(), R.id.increase_snooze);
        Bands.waitFor(() -> text(screen.get(), R.id.snooze_duration_value).equals("7 minutes"));
        assertEquals(7 * 60, band.getSnoozeSeconds());

        // The snooze value survives recreation, read again as 7 minutes.
        screen.recreate();
        Bands.waitFor(() -> screen.get().findViewById(R.id.snooze_duration_value) != null
                && text(screen.get(), R.id.snooze_duration_value).equals("7 minutes"));
    }

    @Test
    public void leavingBeforeTheBandIsReadEndsItsReads() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            // Destroyed right after setup, before any band read could finish.
            Robolectric.buildActivity(ManageDeviceActivity.class, intent()).setup().pause().stop().destroy();
            // time to connect and read the band, had the reads gone on
            long read = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            Bands.waitFor(() -> System.nanoTime() > read);
            // A second second passes with one connection only and no error reaching RxJava's
            // handler.
            assertEquals(1, band.getConnectionCount());
            assertEquals(Collections.emptyList(), errors);
        } finally {
            // Resets the error handler even when an assertion fails.
            RxJavaPlugins.reset();
        }
    }

    /** As the Bands tab starts it (MainActivity.moveToBandDetailsFragment). */
    private static ManageDeviceActivity open() {
        return Robolectric.buildActivity(ManageDeviceActivity.class, intent()).setup().get();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), ManageDeviceActivity.class)
                .putExtra(Constants.ADD_PULL_AREA_DEVICE, MAC);
    }

    /** Band Details once the page has read the band, and its settings once read. */
    private static ManageDeviceActivity openSettings() {
        ManageDeviceActivity activity = open();
        View details = activity.findViewById(R.id.device_details);
        Bands.waitFor(details::isEnabled);
        details.performClick();
        Bands.waitFor(() -> activity.findViewById(R.id.snooze_duration_value) != null
                && text(activity, R.id.snooze_duration_value).equals("7 minutes"));
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // Holders appear only after the adapter is filled and laid out.
        Bands.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger drags the row across the list to the right and lets go. */
    private static void swipeAway(RecyclerView list, int position) {
        View row = row(list, position);
        // Touches land on the row's vertical middle so the list routes them to that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Moves go from 25 in 20 px steps up to the list width, e.g. 25, 45 up to 305 for a 320 px
        // list, with event times rising with x.
        for (int x = 25; x < list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + list.getWidth(), MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // One second lets the swipe animation end and the delete question appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
