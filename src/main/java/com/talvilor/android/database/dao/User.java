package com.talvilor.android.database.dao;

public class User {
    /**
     * The hand the user wears the device on.
     */
    private String deviceHand;

    public String getDeviceHand() {
        return deviceHand;
    }

    /**
     * Stored as given, with no check; null is accepted.
     */
    public void setDeviceHand(String deviceHand) {
        this.deviceHand = deviceHand;
    }

}
