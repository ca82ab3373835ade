/*
 * Shows a list of per-day rows that BandGestureGraphAdapter builds from the band record stored
 * under the address argument, rereading that record on every resume. A tapped day reaches this
 * fragment through the adapter's listener and is passed straight to the host activity, which must
 * implement OnFragmentInteractionListener.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.R;
import com.talvilor.android.adapters.BandGestureGraphAdapter;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.BandAppDataHelper;

import java.util.ArrayList;

/**
 * Lists a band's saved pull events of the last 30 days, one row per day.
 */
public class BandGestureGraphFragment extends Fragment implements BandGestureGraphAdapter.OnAdapterInteractionListener {

    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String ARG_DEVICE_ADDRESS = "device_address";
    private static final String ARG_BAND_HAND = "band_hand";

    private String deviceAddress;
    private BandGestureGraphAdapter adapter;
    private OnFragmentInteractionListener mListener;

    public BandGestureGraphFragment() {
        // Required empty public constructor
    }

    /**
     * Use this instead of the constructor so the address survives recreation in the arguments
     * bundle.
     */
    public static BandGestureGraphFragment newInstance(String deviceAddress, String bandHand) {
        BandGestureGraphFragment fragment = new BandGestureGraphFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ADDRESS, deviceAddress);
        args.putString(ARG_BAND_HAND, bandHand);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, deviceAddress stays null and the lookup in onResume is made with a
        // null address.
        if (getArguments() != null) {
            deviceAddress = getArguments().getString(ARG_DEVICE_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_band_gesture_graph, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.band_gesture_graph_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no band; onResume, which runs after onCreateView, gives it the
        // data.
        adapter = new BandGestureGraphAdapter(null, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so changes made on a day's page show when the user comes
        // back. The band is stored under its address.
        BandAppData band = BandAppDataHelper.INSTANCE.getBandForSerialNumber(deviceAddress);
        adapter.createMapForGestures(band);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, rather than at the first tap, when the host does not implement the
        // listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity once detached.
        mListener = null;
    }

    @Override
    public void showTimesForDay(String gestureDate, ArrayList<String> timesForDay) {
        // Forwards the adapter's day and its times unchanged; mListener is set from onAttach until
        // onDetach.
        mListener.showTimesForDay(gestureDate, timesForDay);
    }

    /**
     * The host activity opens the day's page.
     */
    public interface OnFragmentInteractionListener {
        void showTimesForDay(String day, ArrayList<String> times);
    }
}
