/*
 * Shows a time picker dialog preset from the HOUR_OF_DAY and MINUTE arguments and reports the
 * chosen time to a TimePickedListener. The listener can only be given through newInstance, and the
 * caller must also set the arguments bundle.
 */
package com.talvilor.android.fragments

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    companion object {
        const val HOUR_OF_DAY = "hourOfDay"
        const val MINUTE = "minute"

        fun newInstance(tpListener: TimePickedListener): TimePickerFragment {
            val timePickerFragment = TimePickerFragment()
            timePickerFragment.timePickedListener = tpListener
            return timePickerFragment
        }
    }

    /**
     * Held only in memory and never saved to the bundle, which is why onCreate checks whether it
     * is set.
     */
    lateinit var timePickedListener: TimePickedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated after a rotation or a restore, the picker has no one to tell the time, so it
        // closes instead of showing.
        if (!::timePickedListener.isInitialized) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        // Throws if no arguments were set; a missing key reads as 0.
        val hour = arguments!!.getInt(TimePickerFragment.HOUR_OF_DAY)
        val minutes = arguments!!.getInt(TimePickerFragment.MINUTE)
        // The final false asks for a 12-hour clock with AM/PM rather than a 24-hour view.
        return TimePickerDialog(activity, this, hour, minutes, false)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        timePickedListener.timeSelected(hourOfDay, minute)
    }
}
