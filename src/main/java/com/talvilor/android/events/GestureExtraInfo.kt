package com.talvilor.android.events

/**
 * Data associated with the device response when retrieving
 * a gesture slot configuration aka Gesture Slot data.
 *
 * @param gesturePullAreaId Zone where the gesture is assigned.
 * @param gestureNickname Nickname of the current gesture
 */

data class GestureExtraInfo(
    /** Zone where the gesture is assigned.  */
    val gesturePullAreaId: Int,
    /** Nickname of the current gesture  */
    val gestureNickname: String
)
