/*
 * Holds the settings-screen state for one band and pushes every change to it over BLE. Throttle
 * duration, throttle count and the data-sync flag are not cached: each read and write goes to the
 * BandAppDataHelper record for deviceAddress. Snooze duration lives only in memory. Vibration
 * settings live in the shared VibrationIntensity object. Each BLE write first asks bluetoothHolder
 * for a connection and runs only once connectionReady is called. Throttle values go to
 * BAND_DATA_CHAR, while snooze and vibration commands go to COMMAND_CHAR.
 */
package com.talvilor.android.states

import com.talvilor.android.BluetoothPayloads
import com.talvilor.android.BluetoothPayloads.getExtraBandDataPayload
import com.talvilor.android.BluetoothPayloads.getSetSnoozeDurationPayload
import com.talvilor.android.BluetoothPayloads.getSetVibrationSettingsPayload
import com.talvilor.android.Constants
import com.talvilor.android.Constants.BAND_DATA_CHAR
import com.talvilor.android.Constants.COMMAND_CHAR
import com.talvilor.android.database.realm.BandAppDataHelper
import com.talvilor.android.events.VibrationIntensity
import com.talvilor.android.rx.RxBluetoothHolder
import com.polidea.rxandroidble2.RxBleConnection
import timber.log.Timber
import java.util.Arrays

class DeviceDetailsState(
    val vibrationIntensity: VibrationIntensity,
    val bluetoothHolder: RxBluetoothHolder,
    val deviceAddress: String
) {
    val vibrationIntensityEnabled: Boolean = true
    val vibrationDurationEnabled: Boolean = true
    /**
     * Starts at 7 minutes, which is 420 seconds. It is not read back from the band or the store,
     * so each new instance starts at 420.
     */
    var snoozeDurationInSeconds = 7 * 60
    var throttleEnabled: Boolean
        get() {
            // Enabled is derived from the stored duration, so toggling it goes through
            // throttleDuration's setter, which saves the value and sends it to the band.
            return throttleDuration > 0
        }
        set(enabled) {
            if (enabled) {
                throttleDuration = Constants.THROTTLE_DURATION_ON
            } else {
                throttleDuration = Constants.THROTTLE_DURATION_OFF
            }
        }

    var dataSync: Boolean
        get() {
            val bandAppData = BandAppDataHelper.getBandForSerialNumber(deviceAddress)
            // Requires a stored record for deviceAddress; if there is none, or the flag is null,
            // the !! throws.
            return bandAppData?.isAutoAsyncLogDataEnabled!!
        }
        set(value) {
            // The completion callback is empty and no BLE write follows, unlike the throttle
            // setters.
            BandAppDataHelper.setAutoSyncFlag(deviceAddress, value) {}
        }

    val snoozeDurationInMinutes: Int
        get() = snoozeDurationInSeconds / 60

    var throttleDuration: Int
        get() {
            val bandAppData = BandAppDataHelper.getBandForSerialNumber(deviceAddress)
            return bandAppData?.throttleDuration!!
        }
        set(duration) {
            // Saves first, so the throttleCount read inside setExtraBandData comes from the same
            // stored record.
            val bandAppData = BandAppDataHelper.getBandForSerialNumber(deviceAddress)!!
            bandAppData.setThrottleDuration(duration)
            BandAppDataHelper.saveBandAppData(bandAppData)

            // The band always receives duration and count together, so the value that did not
            // change is re-sent from the store.
            setExtraBandData(duration, throttleCount)
        }

    fun setBuzzIntensity(intensity: Int) {
        // Mutates the shared VibrationIntensity, then sends both its duration and its intensity,
        // not just the changed field.
        vibrationIntensity.intensity = intensity
        sendCommandAndBuzzBand()
    }

    fun setBuzzDuration(duration: Short) {
        vibrationIntensity.duration = duration
        sendCommandAndBuzzBand()
    }

    var throttleCount: Int
        get() {
            val bandAppData = BandAppDataHelper.getBandForSerialNumber(deviceAddress)
            return bandAppData?.throttleCount!!
        }
        set(count) {
            val bandAppData = BandAppDataHelper.getBandForSerialNumber(deviceAddress)!!
            bandAppData.setThrottleCount(count)
            BandAppDataHelper.saveBandAppData(bandAppData)

            // Reads the current stored duration, so it is paired with the new count in a single
            // payload.
            setExtraBandData(throttleDuration, count)
        }

    private fun setExtraBandData(throttle: Int, throttleCount: Int) {
        sendExtraBandData(throttle, throttleCount)
    }

    private fun sendExtraBandData(throttle: Int, throttleCount: Int) {
        val bandAppData = BandAppDataHelper.getBandForSerialNumber(deviceAddress)!!
        // "1" for a band on the left hand, "2" otherwise
        var hand = Constants.BAND_RIGHT
        // Any band side other than Constants.LEFT is treated as right.
        if (bandAppData.getBandSide() == Constants.LEFT)
            hand = Constants.BAND_LEFT

        bluetoothHolder.getConnection(
            deviceAddress,
            object : RxBluetoothHolder.BleConnectionCallback {
                override fun connectionReady(connection: RxBleConnection) {
                    // Errors are only logged; the stored values were already saved, so the store
                    // and the band can disagree after a failed write.
                    connection.writeCharacteristic(
                        BAND_DATA_CHAR, getExtraBandDataPayload(
                            hand, throttle, throttleCount
                        )
                    ).subscribe({ bytes ->
                        Timber.d("set throttle called with: bytes = [%s]", Arrays.toString(bytes))
                    }, { throwable -> Timber.e(throwable, "Throttle send failed.") })
                }
            })

    }

    fun increaseSnoozeDuration(minutes: Int): Boolean {
        // The largest current value that still allows adding `minutes`. For example, if SNOOZE_MAX
        // were 10 and minutes were 1, the limit would be 540, and 420 would grow to 480. The
        // result never exceeds SNOOZE_MAX minutes.
        val maxSnoozeDurationSeconds = (60 * Constants.SNOOZE_MAX - 60 * minutes)
        if (snoozeDurationInSeconds <= maxSnoozeDurationSeconds) {
            // Updated before the BLE write, so true means the change was accepted locally,
            // whatever the write's outcome.
            snoozeDurationInSeconds = snoozeDurationInSeconds + minutes * 60

            bluetoothHolder.getConnection(
                deviceAddress,
                object : RxBluetoothHolder.BleConnectionCallback {
                    override fun connectionReady(connection: RxBleConnection) {
                        connection.writeCharacteristic(
                            COMMAND_CHAR,
                            getSetSnoozeDurationPayload(snoozeDurationInSeconds.toShort())
                        ).subscribe({ bytes ->
                            Timber.d(
                                "Set Snooze Duration complete for bytes: %s",
                                Arrays.toString(bytes)
                            )
                        }, { throwable -> Timber.e(throwable) })
                    }
                })

            return true
        } else {
            return false
        }
    }


    fun decreaseSnoozeDuration(minutes: Int): Boolean {
        // Strictly greater, so the result stays above zero. With 420 seconds, minutes=7 returns
        // false and minutes=1 leaves 360.
        if (snoozeDurationInSeconds > 60 * minutes) {
            snoozeDurationInSeconds = snoozeDurationInSeconds - (60 * minutes)

            bluetoothHolder.getConnection(
                deviceAddress,
                object : RxBluetoothHolder.BleConnectionCallback {
                    override fun connectionReady(connection: RxBleConnection) {
                        connection.writeCharacteristic(
                            COMMAND_CHAR,
                            getSetSnoozeDurationPayload(snoozeDurationInSeconds.toShort())
                        )
                            .subscribe({ bytes ->
                                Timber.d(
                                    "Set Snooze Duration complete for bytes: %s",
                                    Arrays.toString(bytes)
                                )
                            }, { throwable -> Timber.e(throwable) })
                    }
                })
            return true
        } else {
            return false
        }
    }

    /**
     * Two writes run in sequence: the vibration settings first, then the buzz nested in the first
     * write's success handler. If the settings write fails, the band is not buzzed.
     */
    private fun sendCommandAndBuzzBand() {
        bluetoothHolder.getConnection(
            deviceAddress,
            object : RxBluetoothHolder.BleConnectionCallback {
                override fun connectionReady(connection: RxBleConnection) {
                    // Duration and intensity are read from the shared object when each write is
                    // built, so a concurrent setter call can change what the buzz uses.
                    connection.writeCharacteristic(
                        COMMAND_CHAR, getSetVibrationSettingsPayload(
                            vibrationIntensity.duration, vibrationIntensity.intensity
                        )
                    ).subscribe({ bytes ->
                        Timber.d(
                            "set vibration intensity called with: bytes = [%s]",
                            Arrays.toString(bytes)
                        )

                        // Once the settings are written, buzz the band with them
                        connection.writeCharacteristic(
                            COMMAND_CHAR, BluetoothPayloads.getBuzzPayload(
                                vibrationIntensity.duration, vibrationIntensity.intensity
                            )
                        ).subscribe({
                            Timber.d("Buzz complete")
                        }, { throwable -> Timber.e(throwable, "Buzz failed") })
                    }, { throwable -> Timber.e(throwable, "Vibration setting failed") })
                }
            })
    }
}
