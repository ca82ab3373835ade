/*
 * Tests how MainMeState turns saved band records into the shortest current streak and per-day
 * gesture counts. save writes a record with the given serial, syncing flag and pull-event dates.
 * newState builds a state from the application context, reading whatever records exist at that
 * moment, so each check builds a new state after its saves.
 */
package com.talvilor.android.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvilor.android.database.dao.CurrentStreak;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.database.realm.ConfirmedPullEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.realm.RealmList;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class MainMeStateTest {

    @Test
    public void theShortestStreakIsTheTimeSinceTheLatestGestureOfASyncingBand() {
        // With no records, the streak is zero and no band data is shown.
        MainMeState empty = newState();
        assertStreak(0, 0, 0, empty.getShortestCurrentStreak());
        assertFalse(empty.getDisplayBandData());

        // The latest event counts, not the earliest: 1565 minutes is 1440 + 125, so 1 day, 2 hours
        // and 5 minutes.
        save("A", true, minutesAgo(3000), minutesAgo(1565));
        assertStreak(1, 2, 5, newState().getShortestCurrentStreak());

        // B is syncing and more recent than A, so its 50 minutes wins; C is more recent still but
        // does not sync, so it is not counted.
        save("B", true, minutesAgo(50));
        save("C", false, minutesAgo(10));
        MainMeState state = newState();
        assertStreak(0, 0, 50, state.getShortestCurrentStreak());
        // Two of the three saved bands appear in the band data.
        assertEquals(2, state.getBandData().size());
        assertTrue(state.getDisplayBandData());
    }

    @Test
    public void weekCountsRunFromSundayToToday() {
        Calendar day = Calendar.getInstance();
        // Noon leaves room for the added minutes without crossing into the next day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        int today = day.get(Calendar.DAY_OF_WEEK);
        // Eight slots indexed by DAY_OF_WEEK; index 0 stays 0.
        Integer[] expected = {0, 0, 0, 0, 0, 0, 0, 0};
        // The Saturday before this week, then d gestures on day d of this week up to today
        day.add(Calendar.DAY_OF_YEAR, -today);
        // Going back `today` days from today lands on the Saturday before this week; on a
        // Wednesday (4) that is four days back. That event falls outside the week, so it is not
        // counted.
        List<Date> events = new ArrayList<>(Collections.singletonList(day.getTime()));
        for (int d = 1; d <= today; d++) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            for (int minute = 0; minute < d; minute++) {
                events.add(new Date(day.getTimeInMillis() + minute * 60_000L));
            }
            // E.g. Tuesday (3) gets three events at noon, 12:01 and 12:02.
            expected[d] = d;
        }
        save("A", true, events.toArray(new Date[0]));
        // B's gesture is today, yet all its counts stay 0 because it does not sync.
        save("B", false, new Date());

        MainMeState state = newState();
        assertArrayEquals(expected, state.getGesturesForDay("A"));
        assertArrayEquals(new Integer[]{0, 0, 0, 0, 0, 0, 0, 0}, state.getGesturesForDay("B"));
    }

    private static MainMeState newState() {
        // The second argument is a Kotlin function value, so the lambda must return Unit.INSTANCE.
        return new MainMeState(RuntimeEnvironment.getApplication(), () -> Unit.INSTANCE);
    }

    private static void assertStreak(int days, int hours, int minutes, CurrentStreak streak) {
        assertEquals(Arrays.asList(days, hours, minutes),
                Arrays.asList(streak.getDays(), streak.getHours(), streak.getMinutes()));
    }

    /** A second more, so the whole minutes stay the same while the test runs. */
    private static Date minutesAgo(int minutes) {
        // minutesAgo(50) is 50 min 1 s old, so it reads as 50 whole minutes until 59 more seconds
        // pass.
        return new Date(System.currentTimeMillis() - minutes * 60_000L - 1000L);
    }

    private static void save(String serial, boolean syncing, Date... pullEvents) {
        RealmList<ConfirmedPullEvent> events = new RealmList<>();
        for (Date date : pullEvents) {
            events.add(new ConfirmedPullEvent(date));
        }
        // The serial is both the lookup key and the last field, and the side is always "Left".
        BandAppDataHelper.INSTANCE.saveBandAppData(
                new BandAppData(serial, "Left", 0, 4, syncing, 0, events, serial));
    }
}
