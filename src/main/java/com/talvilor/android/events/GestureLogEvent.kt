package com.talvilor.android.events

import java.util.Date

/**
 * Data associated with the device response when retrieving the
 * last list of gestures performed.
 *
 * [gestureDates] contains the list of [Date] elements of all the given gestures.
 *
 * @param deviceAddress Address belonging to the device used.
 * @param gestureCode Gesture code sent when a gesture was detected.
 * @param gestureDates Sent ``Date`` elements.
 */

data class GestureLogEvent(
    /** Address belonging to the device used.  */
    val deviceAddress: String,
    /** Gesture code sent when a gesture was detected.  */
    val gestureCode: Int,
    /**
     * Sent ``Date`` elements.
     *
     * @see Date
     */
    val gestureDates: MutableList<Date>
)
