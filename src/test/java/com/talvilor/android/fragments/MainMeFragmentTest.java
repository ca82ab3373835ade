/*
 * Robolectric tests that start MainActivity on the Me tab over band records saved to Realm and
 * simulated bands found by Bands.nearby. saveBand writes a syncing band record with one pull
 * event, and trainedBand gives a simulated band a filled gesture slot. Each test waits until the
 * band list has its rows, then reads the streak text and each row's day cells. Pressing sync moves
 * the band's logged gestures into the stored pull events. The swipe helper drags the first row
 * across to raise the delete dialog. The local waitFor runs the main looper between checks so
 * binding, layout and animation can proceed.
 */
package com.talvilor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.Bands;
import com.talvilor.android.R;
import com.talvilor.android.activities.MainActivity;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.database.realm.ConfirmedPullEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.RealmList;

/** The Me tab, the main screen's first, with saved bands and their stand-ins nearby. */
@RunWith(RobolectricTestRunner.class)
public class MainMeFragmentTest {

    /**
     * Each address is both the band's MAC and the key its record is saved under, and the row shows
     * it after "SN".
     */
    private static final String LEFT = "C0:FF:EE:00:00:01";
    private static final String RIGHT = "C0:FF:EE:00:00:02";
    /** The day cells of a band's row, by Calendar.DAY_OF_WEEK. */
    private static final int[] DAYS = {0, R.id.activity_sun_value, R.id.activity_mon_value,
            R.id.activity_tue_value, R.id.activity_wed_value, R.id.activity_thu_value,
            R.id.activity_fri_value, R.id.activity_sat_value};
    /**
     * One minute in milliseconds, for Date arithmetic and for the ages passed to saveBand.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void syncAndANoticedGestureReachTheWeekAndTheStreak() {
        // Both bands need a gesture in a slot so noticeGesture has something to log.
        SimulatedBand left = trainedBand(LEFT);
        SimulatedBand right = trainedBand(RIGHT);
        // noticeGesture returns true and adds an entry to the band's log; the entry is in seconds,
        // so it is scaled to milliseconds below.
        assertTrue(left.noticeGesture());
        Date logged = new Date(left.getLog().get(0) * 1000);
        // Left is the more recent band (8 d 3 h 5 min against 9 d), so its age is the streak shown
        // before sync.
        Date leftBefore = saveBand(LEFT, "Left", (8 * 24 * 60 + 3 * 60 + 5) * MINUTE);
        Date rightBefore = saveBand(RIGHT, "Right", 9 * 24 * 60 * MINUTE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView streak = activity.findViewById(R.id.streak_details);
        RecyclerView list = activity.findViewById(R.id.main_me_band_list);
        // Rows are bound asynchronously, so rowText may return null until both exist.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("8 days, 3 hours, 5 minutes", streak.getText().toString());
        assertEquals("Left (SN" + LEFT + ")", rowText(list, 0, R.id.band_identification));
        // Before sync the gesture is only in the band's log, so its day cell still reads 0.
        assertEquals("0", rowText(list, 0, DAYS[dayOfWeek(logged)]));

        // Sync asks each band for its log: the left band's entry is stored and deleted on the band.
        // The streak catches up when the band's next, empty log is read.
        activity.findViewById(R.id.sync_data_button).performClick();
        // All three must hold together: the band log was emptied, the day cell counts the pulled
        // gesture, and the streak restarted from that gesture.
        waitFor(() -> left.getLog().isEmpty() && "1".equals(rowText(list, 0, DAYS[dayOfWeek(logged)]))
                && streak.getText().toString().startsWith("0 days, 0 hours, "));
        // The pulled gesture is stored ahead of the pull event saved earlier.
        assertEquals(Arrays.asList(logged, leftBefore), pullEvents(LEFT));

        // Sync connected the right band too, so a gesture it notices reaches the screen
        assertTrue(right.noticeGesture());
        Date noticed = new Date(right.getLog().get(0) * 1000);
        // The right band is row 1 because it was saved second, and no further sync press is needed
        // for its gesture to arrive.
        waitFor(() -> right.getLog().isEmpty() && "1".equals(rowText(list, 1, DAYS[dayOfWeek(noticed)])));
        assertEquals(Arrays.asList(noticed, rightBefore), pullEvents(RIGHT));
    }

    @Test
    public void aBandSwipedAwayAndConfirmedIsDeleted() {
        // The helper leaves the delete confirmation open; the positive button below confirms it.
        MainActivity activity = swipeTheFirstOfTwoBandsAway();
        RecyclerView list = activity.findViewById(R.id.main_me_band_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting removes the row asynchronously, so the test waits for the count to drop to one.
        waitFor(() -> list.getChildCount() == 1);
        // The record is gone from Realm as well as from the list, and the remaining row moves up
        // to position 0.
        assertNull(BandAppDataHelper.INSTANCE.getBandForSerialNumber(LEFT));
        assertEquals(1, BandAppDataHelper.INSTANCE.getAllBands().size());
        assertEquals("Right (SN" + RIGHT + ")", rowText(list, 0, R.id.band_identification));
    }

    @Test
    public void aBandSwipedAwayComesBackOnBackAndARowTappedAsTheListRedrawsOpensNothing() {
        // The same setup as the delete test, but the dialog is cancelled as the back key would do.
        MainActivity activity = swipeTheFirstOfTwoBandsAway();
        RecyclerView list = activity.findViewById(R.id.main_me_band_list);
        ShadowDialog.getLatestDialog().cancel();
        // 100 ms of main-looper time lets the row's return animation run before the list is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Drawn, the swiped row is back in place, not left where the finger took it
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // A translation of 0 means the row is back at its resting x after the draw.
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f);
        // Cancelling kept both records.
        assertEquals(2, BandAppDataHelper.INSTANCE.getAllBands().size());

        // Until the list is laid out again its rows have no position
        list.getAdapter().notifyDataSetChanged();
        // The click lands while the adapter change is still pending and before the next layout.
        list.getChildAt(0).performClick();
        // No activity was queued, so the tap during redraw opened nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Two saved bands listed, and a finger drags the first row across; the screen asks before deleting. */
    private static MainActivity swipeTheFirstOfTwoBandsAway() {
        // Both bands get the same age, so the swipe alone decides which row changes.
        saveBand(LEFT, "Left", MINUTE);
        saveBand(RIGHT, "Right", MINUTE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.main_me_band_list);
        waitFor(() -> list.getChildCount() == 2);

        // Row 0 is the left band, saved first.
        View row = list.getChildAt(0);
        // The vertical centre of the row keeps every touch event inside the row being dragged.
        float y = row.getTop() + row.getHeight() / 2f;
        // Eleven events: DOWN at step 0, nine MOVEs, and UP at step 10.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are 20 ms apart and x grows by a tenth of the list width per step, so
            // step 10 ends at the full width, e.g. x = 540 at step 5 on a 1080 px list.
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, action, step * list.getWidth() / 10f, y, 0));
        }
        // The dialog is shown after the swipe callback runs, so its appearance is awaited.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static SimulatedBand trainedBand(String mac) {
        // The band advertises under the name "Talvi" at the given address.
        SimulatedBand band = Bands.nearby(mac, "Talvi");
        // Fills slot 1, as the gesture checks of the sync test need.
        band.setSlot(1, 2, 5, "Brow", 0, 100, 0);
        return band;
    }

    /** A band that syncs, with one pull event the given time (and a second) ago: its time. */
    private static Date saveBand(String mac, String side, long ago) {
        // The extra second keeps the whole-minute age fixed for the next 59 seconds: with ago = 5
        // minutes the date is 5 min 1 s old, so it still shows 5 minutes if the check runs within
        // the minute.
        Date before = new Date(System.currentTimeMillis() - ago - 1000L);
        RealmList<ConfirmedPullEvent> events = new RealmList<>();
        events.add(new ConfirmedPullEvent(before));
        // The fifth argument true marks the band as syncing, so its pull events count toward the
        // streak; the last argument is the text the row shows in brackets.
        BandAppDataHelper.INSTANCE.saveBandAppData(new BandAppData(mac, side, 0, 4, true, 0, events, "SN" + mac));
        return before;
    }

    private static List<Date> pullEvents(String mac) {
        List<Date> dates = new ArrayList<>();
        // The lookup key is the first BandAppData argument, which here is the MAC.
        for (ConfirmedPullEvent event : BandAppDataHelper.INSTANCE.getBandForSerialNumber(mac).getConfirmedPullEvents()) {
            dates.add(event.getTimestamp());
        }
        return dates;
    }

    private static int dayOfWeek(Date date) {
        // Uses the default calendar, so DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and
        // indexes DAYS directly.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        View row = list.getChildAt(position);
        // Returns null for a position that has no child yet, so the waitFor checks compare with
        // "1".equals(...) and no cast fails.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** As Bands.waitFor, letting the screen's frames and animations run too. */
    private static void waitFor(BooleanSupplier condition) {
        // Bands.waitFor gets a check that first runs 20 ms of queued main-looper work; without
        // this, posted UI work would never run while the test waits.
        Bands.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }
}
