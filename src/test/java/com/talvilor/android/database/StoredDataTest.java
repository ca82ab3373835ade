/*
 * Checks two storage paths under Robolectric: band records with their confirmed pull events, and
 * string sets kept in shared preferences. The first test saves bands, adds events and reads
 * everything back. It checks that a repeated address is ignored, that a second event within one
 * minute is refused through the callback, and that every store opened is closed again. The second
 * test checks that the string-set helpers cope with a missing key, hand out sets that don't write
 * back, and leave an empty set after clearing.
 */
package com.talvilor.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.database.realm.ConfirmedPullEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;
import kotlin.Unit;

/** Bands saved through BandAppDataHelper, and the string sets of PreferencesHelper. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void bandsComeBackWithTheirPullEventsOnePerMinute() {
        BandAppDataHelper helper = BandAppDataHelper.INSTANCE;
        helper.insertBandIfNotExists(MAC, "Left", "SN1", true);
        // The same address with other values is ignored, so the first record's Left, SN1 and true
        // stand.
        helper.insertBandIfNotExists(MAC, "Right", "SN9", false);
        helper.insertBandIfNotExists("C0:FF:EE:00:00:02", "Right", "SN2", false);
        List<Boolean> added = new ArrayList<>();
        // Events at minute 15 second 42, minute 15 second 5 and minute 16 second 0; the callback
        // reports whether each was kept, and the second shares a minute with the first, so it is
        // refused even though it is earlier.
        for (Date date : new Date[]{at(15, 42), at(15, 5), at(16, 0)}) {
            helper.addGestureEvent(MAC, date, result -> {
                added.add(result);
                return Unit.INSTANCE;
            });
        }
        assertEquals(Arrays.asList(true, false, true), added);

        List<BandAppData> bands = helper.getAllBands();
        assertEquals(2, bands.size());
        BandAppData left = bands.get(0);
        assertEquals(Arrays.asList("Left", "SN1", true),
                Arrays.asList(left.getBandSide(), left.getSerial(), left.isAutoAsyncLogDataEnabled()));
        List<Date> timestamps = new ArrayList<>();
        for (ConfirmedPullEvent event : left.getConfirmedPullEvents()) {
            timestamps.add(event.getTimestamp());
        }
        // Kept events come back newest first.
        assertEquals(Arrays.asList(at(16, 0), at(15, 42)), timestamps);
        // The other band had no events added, so its list is empty rather than null.
        assertTrue(bands.get(1).getConfirmedPullEvents().isEmpty());
        // Each read and write closed the store it opened
        assertEquals(0, Realm.getGlobalInstanceCount(helper.getConfig()));
    }

    @Test
    public void stringSetsAreHandedOutAsCopiesAndEmptiedRatherThanRemoved() {
        PreferencesHelper preferences = PreferencesHelper.getInstance();
        String key = "synced_devices";
        // Deleting from and clearing a key that was never saved neither throws nor creates the
        // key.
        preferences.deleteFromStringSet(key, "A");
        preferences.clearFromStringSet(key);
        assertNull(preferences.getStringSetInSharedPreferences(key));
        assertFalse(preferences.checkIfStringInSet(key, "A"));

        preferences.saveStringSetInSharedPreferences(key, new HashSet<>(Arrays.asList("A", "B")));
        // Adding to the returned set does not reach storage, so each get hands out a copy.
        preferences.getStringSetInSharedPreferences(key).add("C");
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), preferences.getStringSetInSharedPreferences(key));
        assertTrue(preferences.checkIfStringInSet(key, "B"));
        assertFalse(preferences.checkIfStringInSet(key, "C"));
        preferences.deleteFromStringSet(key, "A");
        assertEquals(Collections.singleton("B"), preferences.getStringSetInSharedPreferences(key));
        // Clearing stores an empty set instead of removing the key, so the next get returns an
        // empty set, not null.
        preferences.clearFromStringSet(key);
        assertEquals(Collections.emptySet(), preferences.getStringSetInSharedPreferences(key));
    }

    /**
     * Only minute and second vary, so all events fall in one hour and are ordered by these two
     * values.
     */
    private static Date at(int minute, int second) {
        return new GregorianCalendar(2024, 2, 5, 10, minute, second).getTime();
    }
}
