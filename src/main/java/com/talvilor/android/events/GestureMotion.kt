package com.talvilor.android.events

/**
 * Gesture data sent by the device when retrieving
 * the gesture motion aka Gesture Motion data.
 *
 * @param gestureSlot Gesture slot for which the motion is retrieved.
 * @param motion Motion bitmask represented with numbers.
 */

data class GestureMotion(
    /** Gesture slot for which the motion is retrieved.  */
    val gestureSlot: Int,
    /** Motion bitmask represented with numbers.  */
    val motion: Int
)
