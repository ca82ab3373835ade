/*
 * Pairs a gesture name with a count that can be reassigned after construction.
 */
package com.talvilor.android.database.dao

data class GestureDayWithCount(
    val gestureName: String,
    var count: Int
)
