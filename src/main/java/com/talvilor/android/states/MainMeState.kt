/*
 * Keeps an in-memory list of bands that have automatic log sync enabled, the time since each
 * band's latest pull event, and a flag saying whether any band has confirmed pull events to show.
 * It also sends log-request and log-delete commands to the bands over Bluetooth. The band list is
 * reloaded from BandAppDataHelper at construction and on demand, and streaks are kept in a map
 * keyed by serial number. updateBands must run before the streak and flag updates, because both
 * read bandData. Gesture log events store gestures, and each stored date then refreshes state,
 * deletes that date's log on the band and asks for the log again.
 */
package com.talvilor.android.states

import android.content.Context
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.talvilor.android.BluetoothPayloads
import com.talvilor.android.Constants
import com.talvilor.android.database.dao.CurrentStreak
import com.talvilor.android.database.realm.BandAppData
import com.talvilor.android.database.realm.BandAppDataHelper
import com.talvilor.android.events.GestureLogEvent
import com.talvilor.android.rx.RxBluetoothHolder
import timber.log.Timber
import java.util.Arrays
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * bandDeletedFromDatabase runs inside deleteBand's helper callback, after the band list has been
 * reloaded and before that call's own completion callback.
 */
class MainMeState(
    val context: Context,
    val bandDeletedFromDatabase: () -> Unit
) {

    /**
     * Holds only bands whose isAutoAsyncLogDataEnabled is true, and updateBands replaces its
     * contents each time.
     */
    val bandData: MutableList<BandAppData> = arrayListOf()

    /**
     * Entries are removed only in deleteBand, so a band that drops out of bandData keeps its entry
     * here and still counts in shortestCurrentStreak.
     */
    private val streakMap = hashMapOf<String, CurrentStreak>()

    var displayBandData = false

    init {
        updateBands(BandAppDataHelper.getAllBands())
        bandData.forEach { updateCurrentStreak(it.bandSerialNumber) }
        updateDisplayBandData()
    }

    /**
     * Runs the same steps as init, then sends one log request per listed band without waiting for
     * any reply.
     */
    fun getStreakAndUpdateBands() {
        updateBands(BandAppDataHelper.getAllBands())
        bandData.forEach { updateCurrentStreak(it.bandSerialNumber) }
        updateDisplayBandData()
        bandData.forEach { getBandLogActivity(it.bandSerialNumber) }
    }

    /**
     * Passing an empty list leaves bandData empty.
     */
    fun updateBands(allBands: List<BandAppData>) {
        bandData.clear()
        allBands.forEach { if (it.isAutoAsyncLogDataEnabled) bandData.add(it) }
    }

    /**
     * Becomes true when at least one listed band has a non-empty confirmedPullEvents; it stays
     * false when there are no bands.
     */
    internal fun updateDisplayBandData() {
        displayBandData = false
        if (bandData.size > 0) {
            val listData = bandData.filter { it.confirmedPullEvents.size > 0 }

            listData.forEach {
                // Any band with confirmed pull events turns the display on
                displayBandData = true
            }
        }
    }

    /**
     * Example: a difference of 90,061,000 ms is 1501 whole minutes, which gives minutes 1501 % 60
     * = 1, hours 25 so hoursToDisplay 1, and days 25 / 24 = 1.
     */
    internal fun updateCurrentStreak(serialNumber: String) {
        if (!doesBandExistForSerial(serialNumber)) return
        Timber.d("Updating current streak for: $serialNumber")
        val bandAppData = getBandForSerial(serialNumber)
        val now = Calendar.getInstance().time
        // With no latestPullEvent the difference is zero, so the streak is 0 minutes, 0 hours, 0
        // days and time 0.
        val latestGestureTime = bandAppData.latestPullEvent ?: now

        val differenceSinceLastGesture = now.time - latestGestureTime.time
        val minutesElapsed =
            (TimeUnit.MINUTES.convert(differenceSinceLastGesture, TimeUnit.MILLISECONDS) % 60).toInt()

        val hoursElapsed = (TimeUnit.MINUTES.convert(differenceSinceLastGesture, TimeUnit.MILLISECONDS) / 60)
        val hoursToDisplay = if (hoursElapsed > 0) (hoursElapsed % 24).toInt() else 0

        val daysElapsed = (hoursElapsed / 24).toInt()
        val currentStreak = CurrentStreak(minutesElapsed, hoursToDisplay, daysElapsed, differenceSinceLastGesture)
        streakMap.put(serialNumber, currentStreak)
    }

    /**
     * Reloads the bands first so a newly stored band is found. If the address is unknown it
     * returns without calling gestureSet.
     */
    fun setGestureLogEventValue(gestureLogEvent: GestureLogEvent, gestureSet: () -> Unit) {
        Timber.d("Gesture Log Event with gesture dates: ${gestureLogEvent.gestureDates}")
        updateBands(BandAppDataHelper.getAllBands())
        if (!doesBandExistForSerial(gestureLogEvent.deviceAddress)) return
        // Add a gesture event
        // Delete the band log data
        if (gestureLogEvent.gestureDates.size > 0) {
            // Each date is stored with its own callback. Each callback opens a connection and
            // writes a delete built from its date, then calls gestureSet and asks for the band log
            // again.
            gestureLogEvent.gestureDates.forEach { gestureDate ->
                BandAppDataHelper.addGestureEvent(gestureLogEvent.deviceAddress, gestureDate) {
                    Answers.getInstance().logCustom(CustomEvent("ButtonPushed"))
                    updateDisplayBandData()
                    updateCurrentStreak(gestureLogEvent.deviceAddress)
                    // Each date opens its own connection and write, so with several dates
                    // gestureSet and the log request can run once per date, in the order the
                    // writes complete.
                    RxBluetoothHolder.getInstance(context).getConnection(gestureLogEvent.deviceAddress,
                            RxBluetoothHolder.BleConnectionCallback { connection ->
                        connection.writeCharacteristic(
                                Constants.COMMAND_CHAR,
                                BluetoothPayloads.getDeleteBandLogDataPayload(gestureDate))
                                .subscribe({ bytes ->
                                    Timber.d("write characteristic for delete band Log activity returns with: bytes = ["
                                            + Arrays.toString(bytes) + "]")
                                    gestureSet()
                                    getBandLogActivity(gestureLogEvent.deviceAddress)
                                },
                                        { t -> Timber.e(t, "Error deleting band log data.") })
                    })
                }
            }
        } else {
            // With no dates the code sends nothing over Bluetooth and only refreshes the streak
            // before calling gestureSet.
            updateCurrentStreak(gestureLogEvent.deviceAddress)
            gestureSet()
        }
    }

    /**
     * Only sends the request command. No reply data is handled here, and errors are only logged.
     */
    fun getBandLogActivity(deviceAddress: String) {
        Timber.d("Attempting to get band log activity from band")
        RxBluetoothHolder.getInstance(context).getConnection(deviceAddress,
                RxBluetoothHolder.BleConnectionCallback { connection ->
            connection?.writeCharacteristic(
                    Constants.COMMAND_CHAR, BluetoothPayloads.getBandLogDataPayload())
                    ?.subscribe({ bytes ->
                        Timber.d("write characteristic for band Log activity returns with: bytes = ["
                                + Arrays.toString(bytes) + "]")
                    }, { t -> Timber.e(t, "Error getting band log data.") })
        })
    }

    /**
     * Calls first() on the filtered list, which throws on an empty list, so callers check
     * doesBandExistForSerial before calling it.
     */
    private fun getBandForSerial(deviceAddress: String): BandAppData {
        var bandForAddress = bandData.filter { it.bandSerialNumber == deviceAddress }
        if (bandForAddress.isEmpty()) {
            Timber.d("No band found in object for serial $deviceAddress checking database.")
            updateBands(BandAppDataHelper.getAllBands())
            bandForAddress = bandData.filter { it.bandSerialNumber == deviceAddress }
        }
        Timber.d("Number of bands found for serial $deviceAddress is ${bandForAddress.size}")
        return bandForAddress.first()
    }

    /**
     * On a miss this reloads bandData from the database as a side effect before it checks the list
     * again.
     */
    private fun doesBandExistForSerial(deviceAddress: String): Boolean {
        var bandForAddress = bandData.filter { it.bandSerialNumber == deviceAddress }
        if (bandForAddress.isEmpty()) {
            Timber.d("No band found in object for serial $deviceAddress checking database.")
            updateBands(BandAppDataHelper.getAllBands())
            bandForAddress = bandData.filter { it.bandSerialNumber == deviceAddress }
        }
        Timber.d("Number of bands found for serial $deviceAddress is ${bandForAddress.size}")
        return bandForAddress.isNotEmpty()
    }

    /**
     * Returns the smallest time, meaning the most recent pull. For example, times 5000 and 3000
     * give 3000. An empty map gives an all-zero streak.
     */
    val shortestCurrentStreak: CurrentStreak get() {
        var currentStreak = CurrentStreak(0, 0, 0, 0)
        if (!streakMap.isEmpty()) {
            currentStreak = streakMap.values.first()
        }
        streakMap.values.forEach {
            if (it.time < currentStreak.time) currentStreak = it
        }
        return currentStreak
    }

    /**
     * Index 0 is never written. Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so on a Wednesday
     * (4), indices 4, 3, 2 and 1 get the counts for Wednesday back to Sunday, and 5 to 7 stay 0.
     * An unknown band gives all zeros.
     */
    fun getGesturesForDay(serialNumber: String): Array<Int?> {
        val countArray = arrayOfNulls<Int>(8)
        for (i in 0..7) {
            countArray[i] = 0
        }
        if (!doesBandExistForSerial(serialNumber)) return countArray
        // DAY_OF_WEEK starts from 1, so it is used directly as the index
        val calendar = Calendar.getInstance()
        var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

        val bandAppData = getBandForSerial(serialNumber)
        // The loop moves the shared calendar back one day per pass, so each index is matched
        // against the right date.
        for (i in dayOfWeek downTo 1) {
            countArray[i] = getGestureCountForDate(calendar, bandAppData)
            // Subtract one day for next calculations
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }

        return countArray
    }

    private fun getGestureCountForDate(calendar: Calendar, bandAppData: BandAppData): Int {
        // Counts the confirmed pull events whose timestamp falls on the same calendar day as the
        // given calendar.
        return bandAppData.confirmedPullEvents.filter { compareCalendarValuesTillDay(calendar, it.calendarForTimeStamp) }.size
    }

    /**
     * Year and day of year together are enough to pick out one date.
     */
    private fun compareCalendarValuesTillDay(cal1: Calendar, cal2: Calendar): Boolean {
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))
    }

    /**
     * The streak is dropped and the list reloaded before either callback runs, so both callbacks
     * see state without the band.
     */
    fun deleteBand(deviceAddress: String, complete: () -> Unit) {
        BandAppDataHelper.deleteBand(deviceAddress) {
            // A deleted band's streak no longer counts.
            streakMap.remove(deviceAddress)
            updateBands(BandAppDataHelper.getAllBands())
            bandDeletedFromDatabase()
            complete()
        }
    }

}
