package com.talvilor.android.events

/**
 * Gesture data sent by the device when retrieving
 * the gesture gravity aka Gesture Gravity data.
 *
 * @param gestureSlot Slot ID associated with the gravity information.
 * @param gravity Gesture gravity.
 */

data class GestureGravity(
    /** Slot ID associated with the gravity information.  */
    val gestureSlot: Int,
    /** Gesture gravity.  */
    val gravity: Int
)
