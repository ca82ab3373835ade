/*
 * Shows the user's shortest current streak and a list of bands, all read from a MainMeState that
 * is built when the view is created. onCreateView wires the views, adapter, touch helper and sync
 * button to that state. updateUi turns the streak and band flag into text and visibility on the UI
 * thread. Between onStart and onStop a subscription to RxBus routes gesture log events into the
 * state and gesture events into a refresh plus a band log request. Band selection from the adapter
 * is passed on to the host activity, which onAttach requires to implement
 * MainMeBandSelectedListener.
 */
package com.talvilor.android.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talvilor.android.R
import com.talvilor.android.activities.MainActivity
import com.talvilor.android.adapters.MainMeDevicesAdapter
import com.talvilor.android.database.realm.BandAppDataHelper
import com.talvilor.android.events.GestureEvent
import com.talvilor.android.events.GestureLogEvent
import com.talvilor.android.helpers.DeviceItemTouchHelperAdapter
import com.talvilor.android.helpers.DeviceItemTouchHelperCallback
import com.talvilor.android.rx.RxBus
import com.talvilor.android.states.MainMeState

import io.reactivex.disposables.CompositeDisposable

import timber.log.Timber

class MainMeFragment : Fragment(), FragmentUpdateListener,
        MainMeDevicesAdapter.MainMeInterfaceListener {

    companion object {
        fun newInstance() : MainMeFragment {
            return MainMeFragment()
        }
    }

    /**
     * Set only in onCreateView, so anything that can run before the view exists (see
     * updateBandDetails) must check isInitialized first.
     */
    internal lateinit var mainMeState: MainMeState

    private lateinit var noBandText: TextView
    private lateinit var streakDetails: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Kept as a plain adapter type; the cast to DeviceItemTouchHelperAdapter when attaching the
     * touch helper throws if MainMeDevicesAdapter does not implement that interface.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var syncButton: Button

    private lateinit var compositeDisposable: CompositeDisposable

    private lateinit var mainMeBandSelectedListener: MainMeBandSelectedListener

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_main_me, container, false)

        // Throws if the fragment is not attached; onAttach has already run by the time
        // onCreateView is called.
        val context = context!!

        // The lambda casts the activity when it is invoked, so the host must be a MainActivity at
        // that moment or a ClassCastException follows.
        mainMeState = MainMeState(context,
                { (activity as MainActivity).bluetoothBandUpdates() })

        streakDetails = view.findViewById(R.id.streak_details)
        noBandText = view.findViewById(R.id.no_band_text)
        recyclerView = view.findViewById(R.id.main_me_band_list)
        syncButton = view.findViewById(R.id.sync_data_button)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = MainMeDevicesAdapter(context, mainMeState, this)
        recyclerView.adapter = adapter
        val callback = DeviceItemTouchHelperCallback(activity,
                (adapter as DeviceItemTouchHelperAdapter))
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)

        syncButton.setOnClickListener {  mainMeState.getStreakAndUpdateBands() }

        return view
    }

    internal fun updateUi() {
        Timber.d("Updating Main Me UI")
        // The count is passed twice: once to choose the plural form and once as the format
        // argument, so 1 and 3 days pick different strings from the same resource.
        val daysText = resources.getQuantityString(R.plurals.no_of_streak_days,
                mainMeState.shortestCurrentStreak.days,
                mainMeState.shortestCurrentStreak.days)
        val hoursText = resources.getQuantityString(R.plurals.no_of_streak_hours,
                mainMeState.shortestCurrentStreak.hours,
                mainMeState.shortestCurrentStreak.hours)
        val minutesText = resources.getQuantityString(R.plurals.no_of_streak_minutes,
                mainMeState.shortestCurrentStreak.minutes,
                mainMeState.shortestCurrentStreak.minutes)
        // Views are touched only inside runOnUiThread, because updateUi is also called from the
        // bus subscriber, which sets no thread to observe on; activity!! throws if the fragment
        // has been detached.
        activity!!.runOnUiThread {
            streakDetails.text = "$daysText, $hoursText, $minutesText"
            adapter.notifyDataSetChanged()
            // The placeholder text and the list are always shown in opposite states, driven by the
            // same flag.
            noBandText.visibility = if (mainMeState.displayBandData) View.GONE else View.VISIBLE
            recyclerView.visibility = if (mainMeState.displayBandData) View.VISIBLE else View.GONE
        }
    }

    override fun onStart() {
        super.onStart()

        // A fresh container each start, because onStop clears the old one; events are handled only
        // while the fragment is started.
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(RxBus.getInstance().toObservable().subscribe({
            val receivedEvent = it

            when(receivedEvent) {
                is GestureLogEvent -> {
                    // The refresh is handed to the state as a callback, so the UI updates after
                    // the log event has been applied.
                    mainMeState.setGestureLogEventValue(receivedEvent) {
                        updateUi()
                    }
                }
                is GestureEvent -> {
                    // Destructuring takes the first component of GestureEvent as the serial
                    // number; the UI refreshes before the band's log activity is requested.
                    val (bandSerialNumber) = receivedEvent
                    updateUi()
                    mainMeState.getBandLogActivity(bandSerialNumber)
                }
            }
        }))
    }

    override fun onResume() {
        super.onResume()
        updateUi()
    }

    override fun onStop() {
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The activity, not the context argument, is cast; the exception is rethrown with a
            // message naming the missing interface.
            mainMeBandSelectedListener = activity as MainMeBandSelectedListener
        } catch(e: ClassCastException) {
            throw ClassCastException("$activity must implement MainMeBandSelectedListener")
        }
    }

    override fun updateFragment() {
        updateBandDetails()
    }

    fun updateBandDetails() {
        // updateFragment can arrive before onCreateView, when both the state and the adapter are
        // still unset; the call is then skipped.
        if (::mainMeState.isInitialized) {
            mainMeState.updateBands(BandAppDataHelper.getAllBands())
            adapter.notifyDataSetChanged()
        }
    }

    override fun onBandSelected(serialNumber: String, hand: String, detailTitle: String) {
        mainMeBandSelectedListener.mainMeBandSelected(serialNumber, hand, detailTitle)
    }

    fun bandDeletedFromDatabase() {

    }

    interface MainMeBandSelectedListener {
        fun mainMeBandSelected(serialNumber: String, hand: String, detailTitle: String)
    }
}
