/*
 * Static constants only: numbered pull-area ids grouped into head and body regions, the PULL_AREAS
 * table built from them, string names, numeric buzz, throttle, snooze and posture settings, and
 * Bluetooth UUIDs. Nothing here runs logic; the values matter through the code that reads them,
 * such as the payload builders that need several of them to fit in one byte.
 */
package com.talvilor.android;

import android.os.ParcelUuid;

import com.talvilor.android.database.dao.PullArea;

import java.util.UUID;

public class Constants {

    //body regions
    public static final int HEAD = 0;
    /**
     * These ids are private and used only to build PULL_AREAS; head ids run 1 to 13 and body ids
     * 14 to 23, so no id repeats across the two regions.
     */
    private static final int HEAD_HAIR_BACK = 1;
    private static final int HEAD_HAIR_TOP = 2;
    private static final int HEAD_HAIR_LEFT = 3;
    private static final int HEAD_HAIR_RIGHT = 4;
    private static final int HEAD_FOREHEAD = 5;
    private static final int HEAD_EYEBROWS_LEFT = 6;
    private static final int HEAD_EYEBROWS_RIGHT = 7;
    private static final int HEAD_CHEEK_LEFT = 8;
    private static final int HEAD_CHEEK_RIGHT = 9;
    private static final int HEAD_MOUTH_CHIN = 10;
    private static final int HEAD_NECK = 11;
    private static final int HEAD_OTHER_1 = 12;
    private static final int HEAD_OTHER_2 = 13;

    /**
     * HEAD, BODY and TITLE are category values passed as the second PullArea argument, not
     * pull-area ids, so BODY equal to 1 matches HEAD_HAIR_BACK in number only.
     */
    public static final int BODY = 1;
    private static final int BODY_ARM_LEFT = 14;
    private static final int BODY_ARM_RIGHT = 15;
    private static final int BODY_CHEST = 16;
    private static final int BODY_LEG_LEFT = 17;
    private static final int BODY_LEG_RIGHT = 18;
    private static final int BODY_OTHER_1 = 19;
    private static final int BODY_OTHER_2 = 20;
    private static final int BODY_BACK_LEFT = 21;
    private static final int BODY_BACK_RIGHT = 22;
    private static final int BODY_BACK_LOWER = 23;


    public static final int TITLE = 2;
    /**
     * TITLE_ID, -1, lies outside every real id; it marks the two header rows in PULL_AREAS, which
     * also carry the TITLE category.
     */
    private static final int TITLE_ID= -1;

    /**
     * Entries run: head header, 13 head areas, body header, 10 body areas, 25 in all; body entries
     * are not in id order (21 to 23 come before 19 and 20), so an array index is not an id, and
     * the other_one and other_two strings are shared by both regions.
     */
    public static final PullArea[] PULL_AREAS = {
            new PullArea(TITLE_ID, TITLE, R.string.head_options),
            new PullArea(HEAD_HAIR_BACK, HEAD, R.string.hair_back),
            new PullArea(HEAD_HAIR_TOP, HEAD, R.string.hair_top),
            new PullArea(HEAD_HAIR_LEFT, HEAD, R.string.hair_left),
            new PullArea(HEAD_HAIR_RIGHT, HEAD, R.string.hair_right),
            new PullArea(HEAD_FOREHEAD, HEAD, R.string.forehead),
            new PullArea(HEAD_EYEBROWS_LEFT, HEAD, R.string.eyebrows_left),
            new PullArea(HEAD_EYEBROWS_RIGHT, HEAD, R.string.eyebrows_right),
            new PullArea(HEAD_CHEEK_LEFT, HEAD, R.string.cheek_left),
            new PullArea(HEAD_CHEEK_RIGHT, HEAD, R.string.cheek_right),
            new PullArea(HEAD_MOUTH_CHIN, HEAD, R.string.mouth_chin),
            new PullArea(HEAD_NECK, HEAD, R.string.neck),
            new PullArea(HEAD_OTHER_1, HEAD, R.string.other_one),
            new PullArea(HEAD_OTHER_2, HEAD, R.string.other_two),

            new PullArea(TITLE_ID, TITLE, R.string.body_options),
            new PullArea(BODY_ARM_LEFT, BODY, R.string.arm_left),
            new PullArea(BODY_ARM_RIGHT, BODY, R.string.arm_right),
            new PullArea(BODY_CHEST, BODY, R.string.chest),
            new PullArea(BODY_LEG_LEFT, BODY, R.string.leg_left),
            new PullArea(BODY_LEG_RIGHT, BODY, R.string.leg_right),
            new PullArea(BODY_BACK_LEFT, BODY, R.string.back_left),
            new PullArea(BODY_BACK_RIGHT, BODY, R.string.back_right),
            new PullArea(BODY_BACK_LOWER, BODY, R.string.back_lower),
            new PullArea(BODY_OTHER_1, BODY, R.string.other_one),
            new PullArea(BODY_OTHER_2, BODY, R.string.other_two)
    };


    public static final int SNOOZE_MAX = 30;

    public static final String DEVICE_ADDRESS = "device_address";
    public static final String CONNECTED_BANDS = "connected_bands";
    public static final String CONFIGURED_DEVICES = "configured_devices";
    public static final String SYNCED_DEVICES = "synced_devices";
    public static final String PULL_AREA_CHOICES_ID = "pullAreaChoicesId";
    /**
     * BAND_NONE, BAND_LEFT and BAND_RIGHT are decimal digits, so they parse as the bandHand of
     * BluetoothPayloads.getExtraBandDataPayload, while LEFT and RIGHT are words and would throw
     * NumberFormatException there.
     */
    public static final String BAND_NONE = "0";
    public static final String LEFT = "Left";
    public static final String RIGHT = "Right";
    public static final String BAND_LEFT = "1";
    public static final String BAND_RIGHT = "2";
    public static final String BAND_HAND = "band_hand";
    public static final String ADD_PULL_AREA_SIDE = "pullAreaSide";
    public static final String INITIAL_CALIB_SEGMENT = "pullAreaIntent";
    public static final String BAND_GESTURE_DETAIL_TITLE = "band_gesture_detail_title";
    public static final String ADD_PULL_AREA_DEVICE = "pullAreaDevice";
    public static final String PULL_AREA_GESTURE_CONFIGURATION = "pullAreaGestureConfiguration";
    public static final String PULL_AREA_GESTURE_GRAVITY = "pullAreaGestureGravity";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String PREF_FIRST_GESTURE_TRAINED = "first_gesture_trained";
    public static final String PREF_FIRST_DETECTION_SHOWN = "first_detection_shown";
    public static final String SHOULD_SKIP_TO_DEVICE_DETAILS = "skipToDeviceDetails";
    public static final String TIMES_OF_DAY = "times_of_day";
    public static final String DAY = "day";
    public static final String PULL_AREA_INTENSITY = "pullAreaIntensity";
    public static final String PULL_AREA_IS_ENABLED = "pullAreaIsEnabled";
    public static final String PULL_AREA_INDEX_IN_BAND = "pullAreaIndexInBand";
    public static final String PULL_AREA_ID = "pullAreaId";
    public static final String PULL_AREA_NICKNAME = "pull_area_nickname";
    public static final String PULL_AREA_COUNT = "pull_area_count";
    public static final String BAND_NAME = "band_name";

    public static final int MAX_DURATION_TWO = 2;
    public static final int MAX_DURATION_THREE = 3;
    public static final int MAX_DURATION_FOUR = 4;
    public static final int MAX_DURATION_FIVE = 5;
    /**
     * Both throttle durations fit in the signed byte that getExtraBandDataPayload writes; a value
     * above 127 would throw there.
     */
    public static final int THROTTLE_DURATION_OFF = 0;
    public static final int THROTTLE_DURATION_ON = 45;

    /**
     * Service UUIDs are wrapped in ParcelUuid, while characteristic and descriptor ids stay plain
     * UUIDs; UUID.fromString parses each string once, when the class is initialized.
     */
    public static final ParcelUuid BLUETOOTH_DFU_SERVICE = new ParcelUuid(UUID.fromString("00001530-1212-efde-1523-785feabcd123"));
    public static final ParcelUuid BLUETOOTH_SERVICE = new ParcelUuid(UUID.fromString("892f5150-4d15-4bff-9230-25df7bf71a2d"));
    public static final UUID BAND_DATA_CHAR = UUID.fromString("892f5153-4d15-4bff-9230-25df7bf71a2d");
    public static final UUID COMMAND_CHAR = UUID.fromString("892f5152-4d15-4bff-9230-25df7bf71a2d");
    public static final UUID DETECTION_CHAR = UUID.fromString("892f5151-4d15-4bff-9230-25df7bf71a2d");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_FIRMWARE_VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_SERIAL_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * ADD_PULL_AREA, ADD_BAND and RETRAIN_PULL_AREA form one set and GESTURE_REGISTERED and
     * GESTURE_RECEIVED another; both sets start at 1, so values from different sets compare equal
     * and must not be mixed.
     */
    public static final int ADD_PULL_AREA = 1;
    public static final int ADD_BAND = 2;
    public static final int RETRAIN_PULL_AREA = 3;
    public static final int GESTURE_REGISTERED = 1;
    public static final int GESTURE_RECEIVED = 2;

    public static final int POSTURE_RANGE_NARROW = 26;
    public static final int POSTURE_RANGE_WIDE = 43;

    /**
     * Intensities up to 100 fit the signed strength byte of getBuzzPayload and
     * getSetVibrationSettingsPayload, and the durations are shorts to match their duration
     * parameters; 500 is written as 01 F4.
     */
    public static final int BUZZ_INTENSITY_LOW = 50;
    public static final int BUZZ_INTENSITY_MID = 75;
    public static final int BUZZ_INTENSITY_HIGH = 100;
    public static final short BUZZ_DURATION_LOW = 250;
    public static final short BUZZ_DURATION_MID = 350;
    public static final short BUZZ_DURATION_HIGH = 500;
    public static final String FIREBASE_LOGGING = "enableFirebaseLogging";
    public static final String LOGIN_COMPLETE = "login_complete";
    public static final String INITIALIZATION_COMPLETE = "init_complete";
    /**
     * IS_DEMO_MODE is a compile-time constant, so code guarded by it is fixed at build time and
     * cannot be switched while running.
     */
    public static final boolean IS_DEMO_MODE = false;
}
