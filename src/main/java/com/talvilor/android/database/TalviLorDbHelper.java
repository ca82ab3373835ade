/*
 * Creates the SQLite file TalviLor.db with five tables whose table and column names come from
 * TalviLorContract. Each CREATE statement is built when the class loads, by joining the contract
 * names with the type suffixes. SQLiteOpenHelper calls onCreate only when the file does not exist
 * yet. It calls onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
package com.talvilor.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database handler class.
 */
class TalviLorDbHelper extends SQLiteOpenHelper {

    /**
     * The leading space lets a suffix follow a column name directly, so "device_hand" + TEXT_TYPE
     * gives "device_hand TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMERIC_TYPE = " NUMERIC";
    /**
     * Goes between columns only; the last column of each table is joined straight to " )".
     */
    private static final String COMMA_SEP = ",";
    private static final String DATABASE_NAME = "TalviLor.db";
    /**
     * Stored in the database file. On an existing install a changed CREATE string alone never
     * runs; only a higher version reaches that install, through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Builds "CREATE TABLE user (_id INTEGER PRIMARY KEY,device_hand TEXT,device_address TEXT )",
     * with _id taken from BaseColumns.
     */
    private static final String SQL_CREATE_USER = "CREATE TABLE "
            + TalviLorContract.DeviceData.TABLE_NAME + " ("
            + TalviLorContract.DeviceData._ID + " INTEGER PRIMARY KEY,"
            + TalviLorContract.DeviceData.COLUMN_DEVICE_HAND + TEXT_TYPE + COMMA_SEP
            + TalviLorContract.DeviceData.COLUMN_DEVICE_ADDRESS + TEXT_TYPE
            + " )";

    /**
     * Every column after the address is NUMERIC, so SQLite keeps values given as numbers as
     * integers or reals.
     */
    private static final String SQL_CREATE_PULL_AREA_CALIBRATION_DETAILS = "CREATE TABLE "
            + TalviLorContract.PullAreaCalibrationDetails.TABLE_NAME + " ("
            + TalviLorContract.PullAreaCalibrationDetails._ID + " INTEGER PRIMARY KEY,"
            + TalviLorContract.PullAreaCalibrationDetails.COLUMN_DEVICE_ADDRESS + TEXT_TYPE + COMMA_SEP
            + TalviLorContract.PullAreaCalibrationDetails.COLUMN_PULL_AREA_ID + NUMERIC_TYPE + COMMA_SEP
            + TalviLorContract.PullAreaCalibrationDetails.COLUMN_PULL_AREA_INTENSITY + NUMERIC_TYPE + COMMA_SEP
            + TalviLorContract.PullAreaCalibrationDetails.COLUMN_PULL_AREA_CALIBRATED + NUMERIC_TYPE + COMMA_SEP
            + TalviLorContract.PullAreaCalibrationDetails.COLUMN_PULL_AREA_ENABLED + NUMERIC_TYPE + COMMA_SEP
            + TalviLorContract.PullAreaCalibrationDetails.COLUMN_PULL_AREA_INDEX + NUMERIC_TYPE
            + " )";

    private static final String SQL_CREATE_PULL_AREA_DATA = "CREATE TABLE "
            + TalviLorContract.PullAreaChoices.TABLE_NAME + " ("
            + TalviLorContract.PullAreaChoices._ID + " INTEGER PRIMARY KEY,"
            + TalviLorContract.PullAreaChoices.COLUMN_PULL_AREA_TYPE + NUMERIC_TYPE + COMMA_SEP
            + TalviLorContract.PullAreaChoices.COLUMN_PULL_AREA_NAME + TEXT_TYPE
            + " )";

    /**
     * The gesture time is stored as TEXT, so how it sorts and compares depends on the string
     * format the writer uses.
     */
    private static final String SQL_CREATE_GESTURE_DATA = "CREATE TABLE "
            + TalviLorContract.GestureEntries.TABLE_NAME + " ("
            + TalviLorContract.GestureEntries._ID + " INTEGER PRIMARY KEY,"
            + TalviLorContract.GestureEntries.COLUMN_GESTURE_TIME + TEXT_TYPE + COMMA_SEP
            + TalviLorContract.GestureEntries.COLUMN_GESTURE_CODE + NUMERIC_TYPE
            + " )";

    private static final String SQL_CREATE_STREAK_ENTRY = "CREATE TABLE "
            + TalviLorContract.StreakEntry.TABLE_NAME + " ("
            + TalviLorContract.StreakEntry._ID + " INTEGER PRIMARY KEY,"
            + TalviLorContract.StreakEntry.COLUMN_LONGEST_STREAK + TEXT_TYPE + COMMA_SEP
            + TalviLorContract.StreakEntry.COLUMN_LATEST_GESTURE_TIME + TEXT_TYPE
            + " )";

    public TalviLorDbHelper(Context context) {
        // A null cursor factory makes queries use the default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // SQLiteOpenHelper runs onCreate inside one transaction, so if any statement throws, none
        // of the five tables is kept.
        sqLiteDatabase.execSQL(SQL_CREATE_USER);
        sqLiteDatabase.execSQL(SQL_CREATE_PULL_AREA_CALIBRATION_DETAILS);
        sqLiteDatabase.execSQL(SQL_CREATE_PULL_AREA_DATA);
        sqLiteDatabase.execSQL(SQL_CREATE_GESTURE_DATA);
        sqLiteDatabase.execSQL(SQL_CREATE_STREAK_ENTRY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
