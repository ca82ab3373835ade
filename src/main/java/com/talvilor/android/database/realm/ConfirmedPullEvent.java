/*
 * Stores one confirmed pull event's time in Realm. BandAppData queries these objects by the field
 * name "timestamp", so renaming the field breaks those queries.
 */
package com.talvilor.android.database.realm;

import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;

public class ConfirmedPullEvent extends RealmObject {

    private Date timestamp;

    public ConfirmedPullEvent() {
    }

    public ConfirmedPullEvent(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds a new Calendar in the default time zone on each call, so changing it leaves the
     * stored Date untouched. A null timestamp throws.
     */
    public Calendar getCalendarForTimeStamp() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);
        return cal;
    }
}
