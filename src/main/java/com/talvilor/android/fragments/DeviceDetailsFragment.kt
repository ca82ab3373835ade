/*
 * Shows and edits the settings of one band: its nickname, buzz intensity and duration, vibration
 * limiting and count, snooze length, data sync and deletion. newInstance packs the band details
 * into arguments, onCreate reads them back, and onCreateView wires the controls. onResume
 * subscribes to RxBus and writes a vibration-intensity command to the band over BLE. A
 * VibrationIntensity event builds the DeviceDetailsState and asks the host for the snooze
 * duration, and a SnoozeDuration event fills in snooze and data sync and redraws through
 * refreshUi. The host activity must implement OnFragmentInteractionListener, and the subscription
 * lives only from onResume to onPause.
 */
package com.talvilor.android.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.talvilor.android.BluetoothPayloads
import com.talvilor.android.Constants
import com.talvilor.android.R
import com.talvilor.android.events.SnoozeDuration
import com.talvilor.android.events.VibrationIntensity
import com.talvilor.android.rx.RxBluetoothHolder
import com.talvilor.android.rx.RxBus
import com.talvilor.android.states.DeviceDetailsState
import com.polidea.rxandroidble2.RxBleConnection

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Settings screen for one band. The band controls act through deviceDetailsState, which exists
 * only after a VibrationIntensity event arrives on RxBus while the fragment is resumed; until then
 * they do nothing.
 */
class DeviceDetailsFragment : Fragment() {

    private var serialNumber: String? = null
    private var bandName: String? = null
    /**
     * Filled only in onCreate, and it becomes an empty string when the argument is missing; every
     * listener call and BLE lookup passes it as the band key.
     */
    private lateinit var deviceAddress: String
    private var firmwareVersion: String? = null

    private var mListener: OnFragmentInteractionListener? = null
    private var compositeDisposable: CompositeDisposable? = null

    private var buzzIntensity: RadioGroup? = null
    private var buzzDuration: RadioGroup? = null
    private var maxVibrations: RadioGroup? = null
    private var nicknameValue: TextView? = null
    private var nicknameEditSave: Button? = null
    private var nickNameValueEdit: EditText? = null
    private var nicknameViewSwitcher: ViewSwitcher? = null
    private var snoozeDuration: TextView? = null
    private var increaseSnooze: Button? = null
    private var decreaseSnooze: Button? = null
    private var maxVibrationsText: TextView? = null
    private var deleteBand: Button? = null
    private lateinit var vibrationLimitingSwitch: SwitchCompat
    private lateinit var dataSyncSwitch: SwitchCompat

    // Set while refreshUi updates the controls so their listeners ignore the changes
    private val refreshInProgress = AtomicBoolean(false)
    /**
     * Any value above zero makes the delete dialog refuse deletion; a missing argument reads as 0
     * and allows it.
     */
    private var pullAreaCountOnBand: Int = 0
    /**
     * Rebuilt on every VibrationIntensity event, so any state set through the controls lasts only
     * until the next such event.
     */
    private lateinit var deviceDetailsState: DeviceDetailsState
    /**
     * False while the label is shown and true while the editor is shown; each click on the
     * edit/save button flips it.
     */
    private var nicknameEditable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // These keys must match the ones written in newInstance, or the values stay null or 0.
            deviceAddress = arguments!!.getString("device_address") ?: ""
            pullAreaCountOnBand = arguments!!.getInt("pull_area_count")
            serialNumber = arguments!!.getString("serial_number")
            bandName = arguments!!.getString("band_name")
            firmwareVersion = arguments!!.getString("firmware_version")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_details, container, false)

        deleteBand = view.findViewById(R.id.delete_band_button)
        deleteBand!!.setOnClickListener { showDeleteBandDialog() }

        buzzIntensity = view.findViewById(R.id.int_min_mid_max_group)
        buzzDuration = view.findViewById(R.id.dur_min_mid_max_group)
        nicknameValue = view.findViewById(R.id.nickname_value)
        nicknameEditSave = view.findViewById(R.id.nickname_edit_save)
        nickNameValueEdit = view.findViewById(R.id.nickname_value_edit)
        // Enter or IME Done goes through the edit/save button's click handler, so it saves and
        // switches back exactly as a tap does. Returning false leaves the editor's default action
        // handling in place.
        nickNameValueEdit!!.setOnEditorActionListener{ v, actionId, event ->
            if ((event?.keyCode == KeyEvent.KEYCODE_ENTER) or (actionId == EditorInfo.IME_ACTION_DONE)) {
                nicknameEditSave!!.performClick()
            }
            false
        }
        nicknameViewSwitcher = view.findViewById(R.id.nickname_view_switcher)
        // The branch tests the mode from before this click, because nicknameEditable flips only at
        // the end. Going from editable saves the text, relabels the button "edit" and hides the
        // keyboard; going from the label relabels it "save" and shows the keyboard. showNext swaps
        // which child of the ViewSwitcher is visible.
        nicknameEditSave!!.setOnClickListener {
            nicknameViewSwitcher!!.showNext()
            if (nicknameEditable) {
                saveNicknameToBand(nickNameValueEdit!!.text.toString())
                nicknameEditSave!!.setText(R.string.edit)
                keyboardVisibility(false)
            } else {
                nicknameEditSave!!.setText(R.string.save)
                keyboardVisibility(true)
            }
            nickNameValueEdit!!.requestFocus()
            nicknameEditable = !nicknameEditable
        }
        snoozeDuration = view.findViewById(R.id.snooze_duration_value)
        increaseSnooze = view.findViewById(R.id.increase_snooze)
        // Both snooze buttons do nothing until the state exists; after a change, refreshUi
        // rewrites the minutes text.
        increaseSnooze!!.setOnClickListener {
            if (!::deviceDetailsState.isInitialized) return@setOnClickListener
            deviceDetailsState.increaseSnoozeDuration(1)
            refreshUi()
        }
        decreaseSnooze = view.findViewById(R.id.decrease_snooze)
        decreaseSnooze!!.setOnClickListener {
            if (!::deviceDetailsState.isInitialized) return@setOnClickListener
            deviceDetailsState.decreaseSnoozeDuration(1)
            refreshUi()
        }

        val serialNum = view.findViewById<TextView>(R.id.serial_number_value)
        // Serial number and firmware are set once from the arguments and are not refreshed from
        // the band.
        serialNum.text = serialNumber

        val firmwareVersionValue = view.findViewById<TextView>(R.id.firmware_version_value)
        firmwareVersionValue.text = firmwareVersion

        maxVibrations = view.findViewById(R.id.max_vibrations_group)
        maxVibrationsText = view.findViewById(R.id.max_vibrations_label)

        vibrationLimitingSwitch = view.findViewById(R.id.vibration_limiting_switch)
        // Turning limiting on or off updates the state, then refreshUi enables or greys out the
        // max-vibrations group to match.
        vibrationLimitingSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!::deviceDetailsState.isInitialized) return@setOnCheckedChangeListener
            deviceDetailsState.throttleEnabled = isChecked
            refreshUi()
        }

        dataSyncSwitch = view.findViewById(R.id.track_activity_switch)
        // Data sync only writes the state; no other control depends on it, so no redraw follows.
        dataSyncSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!::deviceDetailsState.isInitialized) return@setOnCheckedChangeListener
            deviceDetailsState.dataSync = isChecked
        }
        return view
    }

    /**
     * Showing forces the soft keyboard through toggleSoftInput. Hiding needs a window token, taken
     * from the focused view or, if nothing has focus, from the fragment's root view.
     */
    private fun keyboardVisibility(show: Boolean) {
        val view = activity!!.currentFocus ?: view!!.rootView
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (show)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        else
            imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Updates the local name first so setNicknameValue shows it, then hands the name and band
     * address to the host to store.
     */
    private fun saveNicknameToBand(newNickname: String?) {
        if (newNickname != null) {
            bandName = newNickname
            mListener!!.setBandNickname(deviceAddress, newNickname)
            setNicknameValue()
        }
    }

    /**
     * Fails at attach time if the host does not implement the listener, so later mListener!! calls
     * depend on the fragment still being attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()

        // A fresh container is made on every resume, because onPause clears the previous one.
        compositeDisposable = CompositeDisposable()
        compositeDisposable!!.add(RxBus.getInstance().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { o ->
                when (o) {
                    is VibrationIntensity -> {
                        // The state is built from the event, the shared BLE holder and this band's
                        // address. The snooze request is sent only after the state exists.
                        deviceDetailsState = DeviceDetailsState(o, RxBluetoothHolder.getInstance(activity!!.applicationContext), deviceAddress)
                        getSnoozeDuration()
                    }
                    is SnoozeDuration -> {
                        // Takes the first component of the event as the snooze length in seconds.
                        val (seconds) = o
                        deviceDetailsState.snoozeDurationInSeconds = seconds
                        // The switch is set before refreshUi, and its listener writes the same
                        // value back into the state.
                        dataSyncSwitch.isChecked = deviceDetailsState.dataSync
                        refreshUi()
                    }
                    else -> Timber.d("Other object changed: %s", o.toString())
                }
            })
        )

        // The radio listeners ignore changes made by refreshUi and clicks made before the state
        // exists. A checked id that matches no button changes nothing.
        buzzIntensity!!.setOnCheckedChangeListener { _, checkedId ->
            if (refreshInProgress.get() || !::deviceDetailsState.isInitialized) {
                return@setOnCheckedChangeListener
            }
            when (checkedId) {
                R.id.int_max_button -> deviceDetailsState.setBuzzIntensity(Constants.BUZZ_INTENSITY_HIGH)
                R.id.int_mid_button -> deviceDetailsState.setBuzzIntensity(Constants.BUZZ_INTENSITY_MID)
                R.id.int_min_button -> deviceDetailsState.setBuzzIntensity(Constants.BUZZ_INTENSITY_LOW)
            }
        }
        buzzDuration!!.setOnCheckedChangeListener { _, checkedId ->
            if (refreshInProgress.get() || !::deviceDetailsState.isInitialized) {
                return@setOnCheckedChangeListener
            }
            when (checkedId) {
                R.id.dur_max_button -> deviceDetailsState.setBuzzDuration(Constants.BUZZ_DURATION_HIGH)
                R.id.dur_mid_button -> deviceDetailsState.setBuzzDuration(Constants.BUZZ_DURATION_MID)
                R.id.dur_min_button -> deviceDetailsState.setBuzzDuration(Constants.BUZZ_DURATION_LOW)
            }
        }
        maxVibrations!!.setOnCheckedChangeListener { _, checkedId ->
            if (refreshInProgress.get() || !::deviceDetailsState.isInitialized) {
                return@setOnCheckedChangeListener
            }
            when (checkedId) {
                R.id.max_two_button -> deviceDetailsState.throttleCount = Constants.MAX_DURATION_TWO
                R.id.max_three_button -> deviceDetailsState.throttleCount = Constants.MAX_DURATION_THREE
                R.id.max_four_button -> deviceDetailsState.throttleCount = Constants.MAX_DURATION_FOUR
            }
        }
        // The nickname is shown from the arguments right away; the band settings fill in later
        // through RxBus events.
        setNicknameValue()
        setBuzzIntensityValueFromBand()
    }

    /**
     * Only asks the host. This fragment learns the answer solely from a SnoozeDuration event on
     * RxBus.
     */
    private fun getSnoozeDuration() {
        mListener!!.getSnoozeDuration(deviceAddress)
    }

    /**
     * A null or empty name falls back to showing the serial number. In that case the edit field
     * keeps whatever text it already had.
     */
    private fun setNicknameValue() {
        if (bandName == null || bandName!!.isEmpty()) {
            nicknameValue!!.text = serialNumber
        } else {
            nicknameValue!!.text = bandName
            nickNameValueEdit!!.setText(bandName)
        }
    }

    /**
     * With pullAreaCountOnBand at 2, the dialog only explains and offers "ok". With 0, it asks for
     * confirmation, and only the "delete" button calls onDeleteBand.
     */
    private fun showDeleteBandDialog() {
        val builder = AlertDialog.Builder(activity!!)
        if (pullAreaCountOnBand > 0) {
            builder.setMessage(R.string.delete_message)
                .setTitle("Cannot Delete Band")
                .setPositiveButton("ok") { _, _-> }
        } else {
            builder    .setMessage("We recommend deleting a band only if you are upgrading to a new one.\n\nThis can't be undone. All gestures and data stored on the band will be gone forever.")
                .setTitle("Delete Band?")
                .setPositiveButton("delete") { _, _->
                    this@DeviceDetailsFragment.onDeleteBand()
                }
                .setNegativeButton("cancel") { _, _-> }
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The actual removal is left to the host activity, keyed by the band address.
     */
    private fun onDeleteBand() {
        mListener!!.deleteBand(deviceAddress)
    }

    /**
     * Raises refreshInProgress first, so the check and clearCheck calls below do not write back
     * into the state through the radio listeners. It needs an initialized deviceDetailsState;
     * every caller runs it only after the state has been built.
     */
    private fun refreshUi() {
        refreshInProgress.set(true)
        buzzDuration!!.isEnabled = deviceDetailsState.vibrationDurationEnabled
        buzzIntensity!!.isEnabled = deviceDetailsState.vibrationIntensityEnabled
        maxVibrations!!.isEnabled = deviceDetailsState.throttleEnabled
        vibrationLimitingSwitch.isChecked = deviceDetailsState.throttleEnabled
        if (!deviceDetailsState.throttleEnabled) {
            maxVibrationsText!!.setTextColor(Color.LTGRAY)
            // With limiting off, each child button is disabled and drawn at half opacity, and the
            // selection is cleared. An empty group skips the loop.
            for (childNum in 0..maxVibrations!!.childCount - 1) {
                maxVibrations!!.getChildAt(childNum).isEnabled = false
                maxVibrations!!.getChildAt(childNum).alpha = 0.5f
                maxVibrations!!.clearCheck()
            }
        } else {
            maxVibrationsText!!.setTextColor(Color.GRAY)
            for (childNum in 0..maxVibrations!!.childCount - 1) {
                maxVibrations!!.getChildAt(childNum).isEnabled = true
                maxVibrations!!.getChildAt(childNum).alpha = 1f
            }
            // A throttleCount that matches none of the three constants leaves no button checked in
            // the group.
            when (deviceDetailsState.throttleCount) {
                Constants.MAX_DURATION_TWO -> maxVibrations!!.check(R.id.max_two_button)
                Constants.MAX_DURATION_THREE -> maxVibrations!!.check(R.id.max_three_button)
                Constants.MAX_DURATION_FOUR -> maxVibrations!!.check(R.id.max_four_button)
            }
        }
        // The duration is mapped by exact value: 250 checks the min button, 350 the mid and 500
        // the max. Any other value leaves the previous check in place.
        when (deviceDetailsState.vibrationIntensity.duration.toInt()) {
            250 -> buzzDuration!!.check(R.id.dur_min_button)
            350 -> buzzDuration!!.check(R.id.dur_mid_button)
            500 -> buzzDuration!!.check(R.id.dur_max_button)
        }
        when (deviceDetailsState.vibrationIntensity.intensity) {
            Constants.BUZZ_INTENSITY_LOW -> buzzIntensity!!.check(R.id.int_min_button)
            Constants.BUZZ_INTENSITY_MID -> buzzIntensity!!.check(R.id.int_mid_button)
            Constants.BUZZ_INTENSITY_HIGH -> buzzIntensity!!.check(R.id.int_max_button)
        }
        // For a snoozeDurationInMinutes of 5, the label reads "5 minutes".
        snoozeDuration!!.text = String.format("%s", deviceDetailsState.snoozeDurationInMinutes) + " minutes"
        refreshInProgress.set(false)
    }

    override fun onPause() {
        // Clearing disposes the RxBus subscription, so events arriving while the fragment is
        // paused are not applied.
        compositeDisposable!!.clear()
        super.onPause()
    }

    /**
     * Once the connection is ready, writes the vibration-intensity payload to the command
     * characteristic. Whatever the write returns is only logged, and the screen takes its values
     * from VibrationIntensity events on RxBus.
     */
    private fun setBuzzIntensityValueFromBand() {
        RxBluetoothHolder.getInstance(activity!!.applicationContext)
            .getConnection(deviceAddress, object : RxBluetoothHolder.BleConnectionCallback {
                override fun connectionReady(connection: RxBleConnection) {
                    connection.writeCharacteristic(
                        Constants.COMMAND_CHAR,
                        BluetoothPayloads.getVibrationIntensityPayload()
                    ).subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            Consumer { bytes -> Timber.d("get vibration intensity payload returns with: bytes = [%s]", Arrays.toString(bytes)) },
                            Consumer { throwable -> Timber.e(throwable, "Error getting vibration intensity data.") }
                        )
                }
            })
    }

    /**
     * Implemented by the host activity; the fragment sends every band-side action, such as naming,
     * the snooze query and deletion, through these three calls.
     */
    interface OnFragmentInteractionListener {
        fun setBandNickname(bandAddress: String, nickname: String)
        fun getSnoozeDuration(bandAddress: String)
        fun deleteBand(deviceAddress: String)
    }

    companion object {

        /**
         * Builds the fragment with its arguments bundle under the keys onCreate reads. Using
         * arguments instead of constructor fields lets the values survive the fragment being
         * recreated.
         */
        fun newInstance(
            serialNumber: String,
            bandName: String,
            deviceAddress: String,
            firmwareVersion: String,
            pullAreaCountOnBand: Int
        ): DeviceDetailsFragment {
            val fragment = DeviceDetailsFragment()
            val args = Bundle()
            args.putString("firmware_version", firmwareVersion)
            args.putString("device_address", deviceAddress)
            args.putString("serial_number", serialNumber)
            args.putString("band_name", bandName)
            args.putInt("pull_area_count", pullAreaCountOnBand)
            fragment.arguments = args

            return fragment
        }
    }
}
