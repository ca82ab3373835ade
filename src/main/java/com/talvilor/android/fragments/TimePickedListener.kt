/*
 * Callback for receiving the hour and minute the user picked.
 */
package com.talvilor.android.fragments

interface TimePickedListener {

    fun timeSelected(hourOfDay: Int, minute: Int)
}
