/*
 * Wraps one list of Int counts; data class equality compares the list elements.
 */
package com.talvilor.android.database.dao

data class GestureDayCount(
    val gestureDayCount: List<Int>
)
