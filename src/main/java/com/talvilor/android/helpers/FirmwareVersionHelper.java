package com.talvilor.android.helpers;

import com.talvilor.android.events.FirmwareVersion;

/**
 * Reads dotted version text such as "0.14.25" into a FirmwareVersion. Tiers that are missing are
 * 0, so "0.14.25" is 0.14.25.0.
 */
public class FirmwareVersionHelper {

    public static FirmwareVersion getFirmwareVersion(String version) {
        int[] tiers = new int[4];
        // trim() also drops trailing NUL bytes of a string read from the band.
        String[] parts = version.trim().split("\\.");
        for (int i = 0; i < parts.length && i < tiers.length; i++) {
            tiers[i] = Integer.parseInt(parts[i]);
        }
        return new FirmwareVersion(tiers[0], tiers[1], tiers[2], tiers[3]);
    }
}
