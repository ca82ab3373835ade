package com.talvilor.android.events

/**
 * Class containing any band deleted events
 *
 * @param gestureCode The ID gesture which has been deleted
 */ /**
 * The type Band deleted event.
 */


data class BandDeletedEvent(
    /**
     * The Gesture code.
     */
    val gestureCode: Int
)
