/*
 * Data class grouping minute, hour and day counts with a Long time value.
 */
package com.talvilor.android.database.dao

data class CurrentStreak(
    val minutes: Int,
    val hours: Int,
    val days: Int,
    val time: Long
)
