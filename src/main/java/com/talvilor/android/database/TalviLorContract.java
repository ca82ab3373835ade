package com.talvilor.android.database;

import android.provider.BaseColumns;

/**
 * Table and column names used to build the CREATE statements in TalviLorDbHelper. Each nested
 * class also gets _ID from BaseColumns. Changing a value changes the SQL, but on a device the
 * tables are built only once, in onCreate.
 */
final class TalviLorContract {
    private TalviLorContract() {

    }
    /**
     * This table is named "user", although each row holds a device hand and a device address.
     */
    public abstract static class DeviceData implements BaseColumns {

        /**
         * The user table name.
         */
        public static final String TABLE_NAME = "user";

        /**
         * The user device hand.
         */
        public static final String COLUMN_DEVICE_HAND = "device_hand";

        /**
         * The user device address.
         */
        public static final String COLUMN_DEVICE_ADDRESS = "device_address";

    }

    /**
     * Pull Area Calibration Details Entry
     */
    public abstract class PullAreaCalibrationDetails implements BaseColumns {

        /**
         * Pull Area Calibration Details table name.
         */
        public static final String TABLE_NAME = "pull_area_calibration_details";

        /**
         * Pull Area's device address.
         */
        public static final String COLUMN_DEVICE_ADDRESS = "device_address";

        /**
         * Pull Area's id.
         */
        public static final String COLUMN_PULL_AREA_ID = "pull_area_id";

        /**
         * Pull Area's intensity.
         */
        public static final String COLUMN_PULL_AREA_INTENSITY = "pull_area_intensity";

        /**
         * Pull Area's calibration status.
         */
        public static final String COLUMN_PULL_AREA_CALIBRATED = "pull_area_calibrated";

        /**
         * Pull Area's enabled status.
         */
        public static final String COLUMN_PULL_AREA_ENABLED = "pull_area_enabled";

        /**
         * Pull Area's index.
         */
        public static final String COLUMN_PULL_AREA_INDEX = "pull_area_index";
    }
    /**
     * One row per pull area choice, with a numeric type and a text name.
     */
    public abstract class PullAreaChoices implements BaseColumns {

        /**
         * Pull Area Choice table name.
         */
        public static final String TABLE_NAME = "pull_area_choices";

        /**
         * Pull Area Type.
         */
        public static final String COLUMN_PULL_AREA_TYPE = "pull_area_type";

        /**
         * Pull Area Name.
         */
        public static final String COLUMN_PULL_AREA_NAME = "pull_area_name";
    }

    /**
     * The helper creates gesture_time as TEXT, so sorting or comparing rows by time depends on the
     * text format that is written.
     */
    public abstract class GestureEntries implements BaseColumns {

        /**
         * Gesture Entries table name.
         */
        public static final String TABLE_NAME = "gesture_entries";

        /**
         * Gesture Time.
         */
        public static final String COLUMN_GESTURE_TIME = "gesture_time";

        /**
         * Gesture Code.
         */
        public static final String COLUMN_GESTURE_CODE = "gesture_code";
    }

    /**
     * The helper creates both streak columns as TEXT, longest_streak included.
     */
    public abstract class StreakEntry implements BaseColumns {

        /**
         * Streak Entry table name.
         */
        public static final String TABLE_NAME = "streak_entry";

        /**
         * Longest Streak.
         */
        public static final String COLUMN_LONGEST_STREAK = "longest_streak";

        /**
         * Latest Gesture Time.
         */
        public static final String COLUMN_LATEST_GESTURE_TIME = "latest_gesture_time";
    }
}
