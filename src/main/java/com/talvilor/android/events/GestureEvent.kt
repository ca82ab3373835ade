package com.talvilor.android.events

/**
 * Data related to any gesture event sent by the device.
 *
 * @param deviceAddress       The Device address
 * @param gestureCode The Gesture code ID of the gesture event
 */ /**
 * The type Gesture event.
 */


data class GestureEvent(
    /**
     * The Device address.
     */
    val deviceAddress: String,
    /**
     * The Gesture code.
     */
    val gestureCode: Int
)
