/*
 * Declares one band-update entry point taking a device address and a serial.
 */
package com.talvilor.android.database.realm

object BandHelper {
    fun updateSerialNumberForBand(deviceAddress: String, serial: String) {

    }
}
