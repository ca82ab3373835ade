/*
 * Holds a date string, gesture name, count, per-hour Boolean flags and time strings; the last
 * three are reassignable.
 */
package com.talvilor.android.database.dao

data class GestureDayWithCountAndHoursEnabled(
    val gestureDate:String,
    val gestureName: String,
    var count: Int,
    var hoursEnabled :List<Boolean>,
    var timesForDay:ArrayList<String>
)
