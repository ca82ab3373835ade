/*
 * String keys shared by the services code; the code that writes a key and the code that reads it
 * must use the same constant. Some values differ from their names, for example NUMBER_OF_DEVICES
 * is "NumberOfBands", so match on the constant, not the text.
 */
package com.talvilor.android.services;

public class ServiceConstants {

    public static final String BAND_FOUND = "BandFound";
    public static final String NUMBER_OF_DEVICES = "NumberOfBands";
    public static final String BAND_CONNECTED = "BandConnected";
    public static final String DEVICE_CONNECTED = "DeviceConnected";
    public static final String GESTURE_REGISTERED = "GestureRegistered";
    public static final String GESTURE_OCCURRED = "GestureOccurred";
    public static final String GESTURE_DATA = "GestureData";
    public static final String SCAN_COMPLETE = "ScanComplete";
    public static final String DEVICE_ADDRESS = "DeviceAddress";
    public static final String BATTERY_DATA = "BatteryData";
    public static final String BATTERY_LEVEL = "BatteryLevel";

}
