package com.talvilor.android.events

/**
 * Data associated with the device response when retrieving
 * the vibration intensity aka Vibration Intensity data.
 *
 * @param duration Time of the vibration represented in a `short`.
 * @param intensity Intensity given to the vibration.
 */

data class VibrationIntensity(
    /** Time of the vibration represented in a `short`.  */
    var duration: Short,
    /** Intensity given to the vibration.  */
    var intensity: Int
)
