package com.talvilor.android.events

/**
 * Defines the structure used for having a specific set of data
 * representing the device's firmware version information.
 *
 * Version information found inside this class has four tiers:
 * - `major`: Which represents a big milestone or change.
 * - `minor`: Which represents medium milestone or change.
 * - `build`: Which represents a small milestone or change.
 * - `revision`: Which represents just revision change.
 *
 * Versions are compared tier by tier, from `major` down to `revision`.
 *
 * @param major Firmware major version.
 * @param minor Firmware minor version.
 * @param build Firmware build version.
 * @param revision Firmware revision version.
 */

class FirmwareVersion(val major: Int, val minor: Int, val build: Int, val revision: Int) :
    Comparable<FirmwareVersion> {
    override fun compareTo(other: FirmwareVersion): Int {
        if (this.major != other.major) return this.major - other.major
        if (this.minor != other.minor) return this.minor - other.minor
        if (this.build != other.build) return this.build - other.build

        // Reached only when the three higher tiers match, so zero means all four are equal.
        return this.revision - other.revision
    }
}
