/*
 * Exercises the gesture history screen and its day screen against stored data. setUp creates the
 * band record, store writes ConfirmedPullEvents straight into it, and openHistory builds the
 * history activity for that band. The first test reads the 30 day rows; the second opens the day
 * two days back and drives add, duplicate refusal, time edits, delete, recreation and return to
 * the history. Dates are built by at and compared by calendar day, and settle runs queued
 * main-looper work after each action.
 */
package com.talvilor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.Constants;
import com.talvilor.android.R;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.database.realm.ConfirmedPullEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The gesture history of a band: its last 30 days, and one day's times.
 */
@RunWith(RobolectricTestRunner.class)
public class BandGestureGraphActivityTest {

    /**
     * The same address is the key store and storedOn use through getBandForSerialNumber.
     */
    private static final String MAC = "C0:FF:EE:00:00:08";

    @Before
    public void setUp() {
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(MAC, "left", "C0FFEE000008", false);
    }

    @Test
    public void historyShowsTheLast30DaysNewestFirstWithCountsAndHourDots() {
        // Today gets 08:05, 21:40 and 21:50, so count 3 and dots at hours 8 and 21; two days ago
        // gets 13:00; the event 30 days ago falls past the last row.
        store(at(0, 8, 5), at(0, 21, 40), at(0, 21, 50), at(2, 13, 0), at(30, 10, 0));

        RecyclerView days = openHistory().get().findViewById(R.id.band_gesture_graph_list);

        // Thirty rows: position 0 is today, position 29 is 29 days ago.
        assertEquals(30, days.getAdapter().getItemCount());
        // Two events in hour 21 still give one dot there.
        assertRow(days, 0, 0, "3", 8, 21);
        // Yesterday has no events: count "0" and no dotted hours.
        assertRow(days, 1, 1, "0");
        assertRow(days, 2, 2, "1", 13);
        // the event of 30 days ago is outside the history
        days.scrollToPosition(29);
        settle();
        assertRow(days, 29, 29, "0");
    }

    @Test
    public void aDaysTimesAreAddedMovedAndDeletedAndTheHistoryShowsIt() {
        // The footer logs the clock's time; the stored times keep clear of its hour.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Six and twelve hours off the current hour keep both entries out of the hour the footer
        // logs; at 20:00 they are 02:15 and 08:45.
        Date first = at(2, (hour + 6) % 24, 15);
        Date second = at(2, (hour + 12) % 24, 45);
        store(first, second);
        ActivityController<BandGestureGraphActivity> graph = openHistory();
        RecyclerView days = graph.get().findViewById(R.id.band_gesture_graph_list);
        // Position 2 is two days ago; the click only records the day screen's intent.
        days.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent dayIntent = shadowOf(graph.get()).getNextStartedActivity();
        // Stopping the history lets the later restart and resume re-read the stored data.
        graph.pause().stop();
        ActivityController<BandGestureDayDataActivity> dayScreen =
                Robolectric.buildActivity(BandGestureDayDataActivity.class, dayIntent).setup();
        RecyclerView times = dayScreen.get().findViewById(R.id.gestures_list);
        // Compared as sets because this step does not check their order.
        assertEquals(new HashSet<>(Arrays.asList(time(first), time(second))), new HashSet<>(rowTimes(times)));

        // Add: the clock's time on that day, at the top
        long before = System.currentTimeMillis();
        footer(times).performClick();
        settle();
        assertEquals(3, storedOn(2).size());
        // The add takes the clock's time, which may have ticked over to the next minute during the
        // click, so either minute is accepted.
        assertTrue(Arrays.asList(time(new Date(before)), time(new Date())).contains(rowTimes(times).get(0)));

        // A second add in a minute that has an entry is refused
        long minute;
        // Each pass stores an entry in the current minute two days back, then adds; the loop
        // repeats when the minute changed in between, so the add surely lands on a logged minute.
        // Every pass leaves one more stored entry.
        do {
            minute = System.currentTimeMillis() / 60000;
            Calendar halfMinute = Calendar.getInstance();
            halfMinute.setTimeInMillis(minute * 60000 + 30000);
            halfMinute.add(Calendar.DATE, -2);
            store(halfMinute.getTime());
            footer(times).performClick();
        } while (System.currentTimeMillis() / 60000 != minute);
        settle();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Entry Already Logged"));
        // Both counts are taken after the refusal, including any extra entries the loop stored.
        int shownBefore = rowTimes(times).size();
        int storedBefore = storedOn(2).size();

        // Edit through the time picker moves the entry
        row(times, time(first)).findViewById(R.id.gesture_time_edit).performClick();
        settle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour plus 18 is six hours from the current hour on the other side, clear of both stored
        // entries and the footer's entry.
        picker.updateTime((hour + 18) % 24, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The moved entry keeps its day and takes the picked hour and minute.
        Date moved = at(2, (hour + 18) % 24, 30);
        assertTrue(storedOn(2).contains(moved));
        assertFalse(storedOn(2).contains(first));
        assertTrue(rowTimes(times).contains(time(moved)));

        // Moving it onto a logged minute is refused, and the row keeps its time
        row(times, time(moved)).findViewById(R.id.gesture_time_edit).performClick();
        settle();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time equals second's, a minute that already has an entry.
        picker.updateTime((hour + 12) % 24, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Entry Already Logged"));
        assertTrue(storedOn(2).contains(moved));
        assertTrue(rowTimes(times).contains(time(moved)));

        // Until the list is laid out again its rows have no position, and a tap opens nothing
        View edit = times.getChildAt(0).findViewById(R.id.gesture_time_edit);
        times.getAdapter().notifyDataSetChanged();
        edit.performClick();
        settle();
        // The latest dialog is still the refusal, not a new picker.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        // Delete asks first
        row(times, time(second)).findViewById(R.id.gesture_delete).performClick();
        settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask).contains("Are you sure you want to delete this entry?"));
        // Nothing is deleted while the question is open.
        assertEquals(storedBefore, storedOn(2).size());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(storedOn(2).contains(second));
        assertEquals(storedBefore - 1, storedOn(2).size());
        assertEquals(shownBefore - 1, rowTimes(times).size());

        // A picker open as the screen is recreated closes: no row waits for its time any more
        row(times, time(moved)).findViewById(R.id.gesture_time_edit).performClick();
        settle();
        // recreate destroys and rebuilds the day screen while the picker for moved is open.
        dayScreen.recreate();
        settle();
        assertNull(dayScreen.get().getSupportFragmentManager().findFragmentByTag("timePicker"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Back on the history
        dayScreen.get().finish();
        // Coming back must show the day's new count and dots.
        graph.restart().resume();
        settle();
        List<Date> stored = storedOn(2);
        // Hours are taken through ConfirmedPullEvent's own calendar, the one storedOn reads, so
        // they match the stored entries.
        Integer[] dots = stored.stream().map(date -> new ConfirmedPullEvent(date).getCalendarForTimeStamp()
                .get(Calendar.HOUR_OF_DAY)).distinct().toArray(Integer[]::new);
        // The expected count is whatever is stored on that day, the loop's extra entries included.
        assertRow(days, 2, 2, String.valueOf(stored.size()), dots);
    }

    private static ActivityController<BandGestureGraphActivity> openHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BandGestureGraphActivity.class)
                .putExtra(Constants.DEVICE_ADDRESS, MAC)
                .putExtra(Constants.BAND_HAND, "left")
                .putExtra(Constants.BAND_GESTURE_DETAIL_TITLE, "Talvi");
        ActivityController<BandGestureGraphActivity> controller =
                Robolectric.buildActivity(BandGestureGraphActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * hours must be exactly the dotted hours; none means an empty set.
     */
    private static void assertRow(RecyclerView days, int position, int daysAgo, String count, Integer... hours) {
        View row = days.findViewHolderForAdapterPosition(position).itemView;
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // The label is the weekday, the month name and a two-digit day in US English.
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd", Locale.US).format(day.getTime()),
                ((TextView) row.findViewById(R.id.date_label)).getText().toString());
        assertEquals(count, ((TextView) row.findViewById(R.id.gesture_count_day)).getText().toString());
        // hourDots is read by reflection from the graph view: 24 booleans, one per hour of the
        // day.
        List<Boolean> dots = ReflectionHelpers.getField(row.findViewById(R.id.gesture_graph), "hourDots");
        Set<Integer> dotted = new HashSet<>();
        for (int h = 0; h < 24; h++) {
            if (dots.get(h)) {
                dotted.add(h);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(hours)), dotted);
    }

    /** Stored as the app stores them, without its one-entry-a-minute check. */
    private static void store(Date... dates) {
        // Reads the band, appends to its list and saves it back, so duplicate minutes can be
        // stored.
        BandAppData band = BandAppDataHelper.INSTANCE.getBandForSerialNumber(MAC);
        for (Date date : dates) {
            band.getConfirmedPullEvents().add(new ConfirmedPullEvent(date));
        }
        BandAppDataHelper.INSTANCE.saveBandAppData(band);
    }

    /**
     * Matches by year and day of year, so 23:59 counts for its own day and 00:00 for the next.
     */
    private static List<Date> storedOn(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        List<Date> dates = new ArrayList<>();
        for (ConfirmedPullEvent event : BandAppDataHelper.INSTANCE.getBandForSerialNumber(MAC).getConfirmedPullEvents()) {
            Calendar at = event.getCalendarForTimeStamp();
            if (at.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && at.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                dates.add(event.getTimestamp());
            }
        }
        return dates;
    }

    /**
     * Seconds and milliseconds are zeroed so equal arguments give equal Dates, which the contains
     * checks rely on.
     */
    private static Date at(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String time(Date date) {
        // Twelve-hour US format with AM or PM, the form the rows show.
        return new SimpleDateFormat("hh:mm a", Locale.US).format(date);
    }

    /** The shown times, top first; the footer is the last row. */
    private static List<String> rowTimes(RecyclerView times) {
        List<String> shown = new ArrayList<>();
        // Only laid-out children are read; the footer has no gesture_time view and is skipped.
        for (int i = 0; i < times.getChildCount(); i++) {
            TextView time = times.getChildAt(i).findViewById(R.id.gesture_time);
            if (time != null) {
                shown.add(time.getText().toString());
            }
        }
        return shown;
    }

    private static View row(RecyclerView times, String time) {
        for (int i = 0; i < times.getChildCount(); i++) {
            TextView shown = times.getChildAt(i).findViewById(R.id.gesture_time);
            if (shown != null && shown.getText().toString().equals(time)) {
                return times.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + time);
    }

    private static View footer(RecyclerView times) {
        // The footer is the last adapter position and must be laid out, or the holder is null.
        return times.findViewHolderForAdapterPosition(times.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.add_gesture_event);
    }

    private static String texts(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Every TextView is taken, buttons and titles included, so a dialog's message is found
        // wherever it sits.
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void settle() {
        // idle runs the tasks due now on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
