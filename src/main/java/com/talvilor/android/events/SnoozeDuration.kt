package com.talvilor.android.events

/**
 * Data associated with the device response when retrieving
 * the Snooze duration time aka Snooze Duration data.
 *
 * @param duration Time of the snooze represented in a `integer`.
 */

data class SnoozeDuration(
    /** Time of the snooze represented in a `integer`.  */
    val duration: Int
)
