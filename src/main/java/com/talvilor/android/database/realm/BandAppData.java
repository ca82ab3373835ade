/*
 * Stores one band's record in Realm: its name, side, throttle duration and count, auto async log
 * flag, last sync time and a list of confirmed pull events. Pull events are added only when their
 * minute is free, moved under the same check, and deleted by exact timestamp. They are read back
 * latest first through one sorting helper, which copies the list when the object is stored. For a
 * stored object, calls that add, move or delete events belong inside a write transaction.
 */
package com.talvilor.android.database.realm;

import com.talvilor.android.Constants;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import timber.log.Timber;

public class BandAppData extends RealmObject {

    /**
     * Realm keeps at most one record for each serial number value.
     */
    @PrimaryKey
    private String bandSerialNumber;
    private String bandName;
    private String bandSide;

    /**
     * These are boxed Integers, but the getters return int. If the full constructor is given null,
     * getThrottleDuration or getThrottleCount throws NullPointerException on unboxing.
     */
    private Integer throttleDuration;
    private Integer throttleCount;
    private boolean autoAsyncLogDataEnabled;
    private long lastSyncTimeUtc;

    private RealmList<ConfirmedPullEvent> confirmedPullEvents;

    /**
     * This field is stored apart from bandSerialNumber; only bandSerialNumber is the primary key.
     */
    private String serial;

    /**
     * Realm needs a public no-argument constructor. This one sets the throttle defaults, leaves
     * bandName unset and leaves confirmedPullEvents null until setConfirmedPullEvents is called.
     */
    public BandAppData() {
        this.throttleDuration = Constants.THROTTLE_DURATION_OFF;
        this.throttleCount = 4;
    }

    public BandAppData(String bandSerialNumber,
                       String bandSide,
                       Integer throttleDuration,
                       Integer throttleCount,
                       boolean autoAsyncLogDataEnabled,
                       long lastSyncTimeUtc,
                       RealmList<ConfirmedPullEvent> confirmedPullEvents,
                       String serial) {
        this.throttleDuration = Constants.THROTTLE_DURATION_OFF;
        this.throttleCount = 4;

        this.bandSerialNumber = bandSerialNumber;
        this.bandSide = bandSide;
        this.throttleDuration = throttleDuration;
        this.throttleCount = throttleCount;
        this.autoAsyncLogDataEnabled = autoAsyncLogDataEnabled;
        this.lastSyncTimeUtc = lastSyncTimeUtc;
        this.confirmedPullEvents = confirmedPullEvents;
        this.serial = serial;

    }

    public String getBandSerialNumber() {
        return bandSerialNumber;
    }

    public void setBandSerialNumber(String bandSerialNumber) {
        this.bandSerialNumber = bandSerialNumber;
    }

    public String getBandName() {
        return bandName;
    }

    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    public String getBandSide() {
        return bandSide;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setBandSide(String bandSide) {
        this.bandSide = bandSide;
    }

    public int getThrottleDuration() {
        return throttleDuration;
    }

    public void setThrottleDuration(int throttleDuration) {
        this.throttleDuration = throttleDuration;
    }

    public int getThrottleCount() {
        return throttleCount;
    }

    public void setThrottleCount(int throttleCount) {
        this.throttleCount = throttleCount;
    }

    public boolean isAutoAsyncLogDataEnabled() {
        return autoAsyncLogDataEnabled;
    }

    public void setAutoAsyncLogDataEnabled(boolean autoAsyncLogDataEnabled) {
        this.autoAsyncLogDataEnabled = autoAsyncLogDataEnabled;
    }

    public long getLastSyncTimeUtc() {
        return lastSyncTimeUtc;
    }

    public void setLastSyncTimeUtc(long lastSyncTimeUtc) {
        this.lastSyncTimeUtc = lastSyncTimeUtc;
    }

    /**
     * Sorting reorders the list itself, so callers see the latest event first. A stored object's
     * list can change only in a write transaction, so it is sorted as a copy.
     */
    public RealmList<ConfirmedPullEvent> getConfirmedPullEvents() {
        return sortConfirmedPullEvents();
    }

    /**
     * This method checks if a pull event exists for the same minute. If it doesn't, it
     * will add the event to the confirmed pull event list.
     *
     * @param pullEventTimestamp a date object representing the timestamp of the pull event
     * @return did the event get added
     */
    public boolean addPullEvent(Date pullEventTimestamp) {

        // The window spans the event's whole minute: 10:15:42.300 gives 10:15:00.000 to
        // 10:15:59.999.
        Calendar cal = Calendar.getInstance();
        cal.setTime(pullEventTimestamp);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate = cal.getTime();
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date endDate = cal.getTime();

        // Any event inside the minute blocks the add, so this method lets in at most one event per
        // calendar minute. If the list was never set, this line throws NullPointerException.
        ConfirmedPullEvent existingMinuteEvent = confirmedPullEvents
                .where()
                .between("timestamp", startDate, endDate)
                .findFirst();
        if (existingMinuteEvent != null) {
            Timber.d("Event for timestamp exists, ignoring.");
            return false;
        }

        Timber.d("Adding pull event for date " + pullEventTimestamp + " to confirmed pull event list of size: " + confirmedPullEvents.size());
        confirmedPullEvents.add(new ConfirmedPullEvent(pullEventTimestamp));
        return true;
    }

    /**
     * Returns null both for a list that was never set and for an empty one.
     */
    public Date getLatestPullEvent() {
        if (confirmedPullEvents != null) {
            if (confirmedPullEvents.size() > 0) {
                return sortConfirmedPullEvents().get(0).getTimestamp();
            }
        }
        return null;
    }

    /**
     * When the object is not stored, the field's own list is sorted, so its order changes for
     * every later reader. A list that was never set makes Collections.sort throw
     * NullPointerException.
     */
    private RealmList<ConfirmedPullEvent> sortConfirmedPullEvents() {
        RealmList<ConfirmedPullEvent> sortedPullEvents = confirmedPullEvents;
        if (isManaged()) {
            sortedPullEvents = new RealmList<>();
            sortedPullEvents.addAll(confirmedPullEvents);
        }
        Collections.sort(sortedPullEvents, new Comparator<ConfirmedPullEvent>() {
            public int compare(ConfirmedPullEvent left, ConfirmedPullEvent right) {
                // latest first
                return right.getTimestamp().compareTo(left.getTimestamp());
            }
        });
        return sortedPullEvents;
    }

    /**
     * Refuses the move when the target minute already holds an event, including the event being
     * moved. For example, moving 10:15:10 to 10:15:40 returns false.
     */
    public boolean updatePullEventTime(Date eventToUpdate, Date updatedEventTime) {

        //Lets check to see if an event exists at the updatedEventTime
        //If it does, we will ignore the update.

        Calendar cal = Calendar.getInstance();
        cal.setTime(updatedEventTime);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate = cal.getTime();
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        Date endDate = cal.getTime();

        ConfirmedPullEvent existingMinuteEvent = confirmedPullEvents
                .where()
                .between("timestamp", startDate, endDate)
                .findFirst();
        if (existingMinuteEvent != null) {
            Timber.d("Event for timestamp exists, ignoring.");
            return false;
        }

        // Only the first event whose timestamp equals eventToUpdate to the millisecond is changed.
        // If none matches, findFirst returns null and this line throws NullPointerException.
        confirmedPullEvents.where().equalTo("timestamp", eventToUpdate).findFirst().setTimestamp(updatedEventTime);
        return true;
    }

    public void setConfirmedPullEvents(RealmList<ConfirmedPullEvent> confirmedPullEvents) {
        this.confirmedPullEvents = confirmedPullEvents;
    }

    public void deletePullEvent(Date eventToDelete) {
        // Removes every exact-millisecond match from the Realm itself, not only from this list.
        // With no match, nothing happens.
        confirmedPullEvents.where().equalTo("timestamp", eventToDelete).findAll().deleteAllFromRealm();
    }
}
