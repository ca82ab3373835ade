/*
 * Drives the gesture page end to end against a simulated band. It seeds the band's two gesture
 * slots and its saved record, opens the band's page, taps into the gesture of slot 2 and then
 * edits that gesture control by control. After most taps the test waits on the band's slot
 * getters, so those steps check what reached the band and not only what the screen shows. Slot 1
 * is never edited, and its values are checked near the end to show that writes went only to the
 * managed slot. The page is left by deleting the gesture, which also finishes it.
 */
package com.talvilor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A trained gesture managed from its band's page, checked on the band stand-in's slots. */
@RunWith(RobolectricTestRunner.class)
public class ManageGestureActivityTest {

    /**
     * One address serves both the simulated band and the saved record, so the page finds both
     * under it.
     */
    private static final String MAC = "C0:FF:EE:00:00:08";

    @Test
    public void manageAGesture() {
        SimulatedBand band = Bands.nearby(MAC, "Keen");
        band.setHand(2);
        // Both slots start in state 2 and narrow posture: slot 1 with area 14 and motion 100, slot
        // 2 with area 3 and motion 50, as the slot getters later read them back.
        band.setSlot(1, 2, 14, "", Constants.POSTURE_RANGE_NARROW, 100, 0);
        band.setSlot(2, 2, 3, "", Constants.POSTURE_RANGE_NARROW, 50, 0);
        // Saves the band record under the same address with the right side and an empty serial,
        // matching hand 2 set above.
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(MAC, Constants.RIGHT, "", true);
        PreferencesHelper.getInstance().saveBooleanInSharedPreferences(Constants.PREF_FIRST_DETECTION_SHOWN, true);
        Intent bandPage = new Intent(RuntimeEnvironment.getApplication(), ManageDeviceActivity.class)
                .putExtra(Constants.ADD_PULL_AREA_DEVICE, MAC);
        Activity device = Robolectric.buildActivity(ManageDeviceActivity.class, bandPage).setup().get();
        RecyclerView list = device.findViewById(R.id.device_menu_pull_area_rv);
        // The list fills in later, so the test waits for position 1, the row that leads to slot 2
        // and its area 3.
        Bands.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.manage_gesture).performClick();
        // The click only records the started intent, so the gesture page is built from that intent
        // here.
        Activity activity = Robolectric.buildActivity(ManageGestureActivity.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        assertEquals("Hair, left side", text(activity, R.id.manage_gesture_area_name));

        click(activity, R.id.gesture_enabled);
        // The first toggle moves slot 2 to state 1 and the second moves it back to 2.
        Bands.waitFor(() -> band.getSlotState(2) == 1);
        click(activity, R.id.gesture_enabled);
        Bands.waitFor(() -> band.getSlotState(2) == 2);

        // Motion moves by 5 within 50 to 120, shown as 1 to 15; the band takes its next step up
        click(activity, R.id.decrease_motion);
        // Motion 50 is step 1, the floor, so the decrease leaves the display at 1/15.
        assertEquals("1/15", text(activity, R.id.current_motion_progress));
        click(activity, R.id.increase_motion);
        assertEquals("2/15", text(activity, R.id.current_motion_progress));
        Bands.waitFor(() -> band.getSlotMotion(2) == 100);
        // Fourteen steps up from 2 would reach 16 but stop at the top, 15; the decrease then gives
        // 14.
        for (int i = 0; i < 14; i++) {
            click(activity, R.id.increase_motion);
        }
        click(activity, R.id.decrease_motion);
        assertEquals("14/15", text(activity, R.id.current_motion_progress));

        click(activity, R.id.posture_wide_button);
        Bands.waitFor(() -> band.getSlotGravity(2) == Constants.POSTURE_RANGE_WIDE);
        // With the display at 14/15, the band's slot motion reads 150 once the posture is wide.
        assertEquals(150, band.getSlotMotion(2));
        click(activity, R.id.posture_narrow_button);
        Bands.waitFor(() -> band.getSlotGravity(2) == Constants.POSTURE_RANGE_NARROW);

        // The first tap puts the nickname into editing; the second tap, after typing, saves it.
        click(activity, R.id.nickname_edit_save);
        ((EditText) activity.findViewById(R.id.nickname_value_edit)).setText("Twirl");
        click(activity, R.id.nickname_edit_save);
        Bands.waitFor(() -> band.getSlotNickname(2).equals("Twirl"));
        // Renaming keeps the slot's area, and the title adds the nickname in brackets.
        assertEquals(3, band.getSlotPullAreaId(2));
        assertEquals("Hair, left side (Twirl)", text(activity, R.id.manage_gesture_area_name));
        // Slot 1 keeps its seeded motion and empty nickname, so every write went to slot 2.
        assertEquals(100, band.getSlotMotion(1));
        assertEquals("", band.getSlotNickname(1));

        click(activity, R.id.keen_settings_button);
        Activity settings = Robolectric.buildActivity(ManageDeviceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The serial number view appears only after the band is read, hence the wait.
        Bands.waitFor(() -> settings.findViewById(R.id.serial_number_value) != null);
        assertEquals(band.getSerialNumber(), text(settings, R.id.serial_number_value));

        click(activity, R.id.delete_area);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete the page finishes: its delete button is disabled, slot 2 is
        // in state 0 and slot 1 is unchanged.
        Bands.waitFor(activity::isFinishing);
        assertFalse(activity.findViewById(R.id.delete_area).isEnabled());
        assertEquals(0, band.getSlotState(2));
        assertEquals(2, band.getSlotState(1));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
