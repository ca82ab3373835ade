package com.talvilor.android.events

/**
 * Data associated with the device response when retrieving
 * a gesture slot configuration aka Gesture Config data.
 *
 * @param gestureSlot Current gesture slot for the configuration.
 * @param gestureConfig Configuration associated to the gesture.
 */

data class GestureConfiguration(
    /** Current gesture slot for the configuration.  */
    val gestureSlot: Int,
    /** Configuration associated to the gesture.  */
    val gestureConfig: Int
)
