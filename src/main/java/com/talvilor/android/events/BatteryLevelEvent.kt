/*
 * Pairs a battery level reading with the address of its device.
 */
package com.talvilor.android.events

data class BatteryLevelEvent(val deviceAddress: String, val batteryLevel: Int)
