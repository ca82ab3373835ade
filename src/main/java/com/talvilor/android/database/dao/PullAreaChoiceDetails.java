/*
 * Carries one pull-area choice as a flat set of values: identifiers, a device address, intensity,
 * gravity, configuration, index, a gesture nickname and two flags. Every value enters through the
 * single constructor and leaves through a getter. The class holds no logic and checks none of its
 * inputs.
 */
package com.talvilor.android.database.dao;

public class PullAreaChoiceDetails {
    private final int pullAreaChoicesId;
    private final int pullAreaId;
    private final int pullAreaIntensity;
    private final int pullAreaIndex;
    private final int gestureGravity;
    private final int gestureConfiguration;
    private final String deviceAddress;
    /**
     * These last three fields are not final, but the class has no setters, so they keep their
     * constructor values.
     */
    private String gestureNickname;
    private boolean pullAreaCalibrated;
    private boolean pullAreaEnabled;

    /**
     * The argument order differs from the field order: the nickname comes third, the device
     * address fourth, and the index last. Many int arguments sit next to each other, so swapping
     * two of them still compiles.
     */
    public PullAreaChoiceDetails(int pullAreaChoicesId, int pullAreaId, String gestureNickname, String deviceAddress, int pullAreaIntensity, int gestureGravity, int gestureConfiguration, boolean pullAreaCalibrated, boolean pullAreaEnabled, int pullAreaIndex) {
        this.pullAreaChoicesId = pullAreaChoicesId;
        this.pullAreaId = pullAreaId;
        this.gestureNickname = gestureNickname;
        this.deviceAddress = deviceAddress;
        this.pullAreaIntensity = pullAreaIntensity;
        this.gestureGravity = gestureGravity;
        this.gestureConfiguration = gestureConfiguration;
        this.pullAreaCalibrated = pullAreaCalibrated;
        this.pullAreaEnabled = pullAreaEnabled;
        this.pullAreaIndex = pullAreaIndex;
    }

    public int getPullAreaId() {
        return pullAreaId;
    }

    public int getPullAreaIntensity() {
        return pullAreaIntensity;
    }

    public int getGestureGravity() {
        return gestureGravity;
    }

    public int getGestureConfiguration() {
        return gestureConfiguration;
    }

    public boolean isPullAreaCalibrated() {
        return this.pullAreaCalibrated;
    }

    public boolean isPullAreaEnabled() {
        return this.pullAreaEnabled;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getPullAreaChoicesId() {
        return pullAreaChoicesId;
    }

    public int getPullAreaIndex() {
        return pullAreaIndex;
    }

    public String getGestureNickname() {
        return gestureNickname;
    }
}
