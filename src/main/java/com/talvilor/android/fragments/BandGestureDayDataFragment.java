package com.talvilor.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.R;
import com.talvilor.android.adapters.BandGestureDayDataAdapter;

import java.util.ArrayList;

/**
 * A {@link Fragment} subclass that contains a recyclerView to display the gesture data of a day.
 */
public class BandGestureDayDataFragment extends Fragment {

    /**
     * Key for the times list. The other two arguments use the literal keys "device_address" and
     * "day", which onCreate must read back unchanged.
     */
    private static final String ARG_BAND_TIMES_OF_DAY = "times-of-day";
    private ArrayList<String> timesOfDay;
    private String deviceAddress;
    private String day;

    public BandGestureDayDataFragment() {
        // Nothing required
    }

    /**
     * Returns an instance of {@link BandGestureDayDataFragment}
     * @param day       day for the data header
     * @param timesOfDay    list of times for the data
     * @param deviceAddress bluetooth address of the device
     * @return  instance of {@link BandGestureDayDataFragment}
     */
    public static BandGestureDayDataFragment newInstance(String day, ArrayList<String> timesOfDay, String deviceAddress) {
        BandGestureDayDataFragment fragment = new BandGestureDayDataFragment();
        Bundle bundle = new Bundle();
        // Values are kept in the arguments bundle so they survive the fragment being recreated.
        bundle.putStringArrayList(ARG_BAND_TIMES_OF_DAY, timesOfDay);
        bundle.putString("device_address", deviceAddress);
        bundle.putString("day", day);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, as with the bare constructor, all three fields stay null and the
        // adapter receives nulls.
        if (getArguments() != null) {
            timesOfDay = getArguments().getStringArrayList(ARG_BAND_TIMES_OF_DAY);
            deviceAddress = getArguments().getString("device_address");
            day = getArguments().getString("day");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_band_gesture_data_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.gestures_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is rebuilt from the stored arguments each time the view is created.
        recyclerView.setAdapter(new BandGestureDayDataAdapter(day, deviceAddress, timesOfDay, getActivity()));

        return view;
    }
}
