package com.talvilor.android.events

import java.util.ArrayList
import java.util.HashMap

/**
 * Class containing the available gesture slots. Filled gesture slots are						<br>
 * given too.
 *
 * @param gestureSlots List of ID's of the available gesture slots.								<br>
 * @param filledSlots Filled gesture slots.														<br>
 */ /**
 * The type Gesture slots available event.
 */


data class GestureSlotsAvailableEvent(
    /** List of ID's of the available gesture slots.								<br>
     */
    val gestureSlots: ArrayList<Int>,
    /** Filled gesture slots.														<br>
     */
    val filledSlots: HashMap<Int, Int>
)
