/*
 * Plain holder for one band's address, hand, name, trained-gesture count, saved flag and firmware
 * version; the constructor copies all six arguments, without checks, into public fields that
 * callers may change afterwards.
 */
package com.talvilor.android;

import com.talvilor.android.events.FirmwareVersion;

public class DeviceContainer {

    public DeviceContainer(String deviceAddress, String hand, String bandName, int noOfGesturesTrained, boolean bandSaved, FirmwareVersion firmwareVersion) {
        this.deviceAddress = deviceAddress;
        this.hand = hand;
        this.bandName = bandName;
        this.noOfGesturesTrained = noOfGesturesTrained;
        this.bandSaved = bandSaved;
        this.firmwareVersion = firmwareVersion;
    }
    public boolean bandSaved;
    public FirmwareVersion firmwareVersion;
    public int noOfGesturesTrained;
    public String deviceAddress;
    public String hand;
    public String bandName;

}
