package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.Constants;
import com.talvilor.android.TalviLorApplication;
import com.talvilor.android.R;
import com.talvilor.android.adapters.PullAreaChoicesAdapter;
import com.talvilor.android.database.dao.PullArea;
import com.talvilor.android.rx.IRxBluetoothHolder;

import javax.inject.Inject;

/**
 * An {@link Fragment} subclass that allows the selection of the area where the gesture should be
 * performed.
 * <p>
 * If the area limit has been reached the next button stays disabled.
 */
public class ICAreaSelectionFragment extends Fragment implements PullAreaChoicesAdapter.OnPullAreaChoicesAdapterListener {

    /**
     * Argument key for whether the maximum number of areas has already been added.
     */
    private static final String AREA_LIMIT_REACHED = "area_limit_reached";
    @Inject
    IRxBluetoothHolder bluetoothHolder;
    private OnAreaSelectionFragmentListener onAreaSelectionFragmentListener;
    /**
     * -1 means no area chosen yet. The next button stays disabled until gestureSelected replaces
     * it, so -1 is never passed on through the button.
     */
    private int selectedArea = -1;

    private Button next;
    /**
     * When true, the next button never becomes enabled, even after an area is picked.
     */
    private boolean addAreaLimitReached;

    // Required empty public constructor
    public ICAreaSelectionFragment() {
    }

    /**
     * Returns a new instance of {@link ICAreaSelectionFragment}
     * @param addAreaLimitReached   whether the max areas have been added
     * @return  an instance of this fragment
     */
    public static ICAreaSelectionFragment newInstance(boolean addAreaLimitReached) {
        ICAreaSelectionFragment fragment = new ICAreaSelectionFragment();
        Bundle args = new Bundle();
        args.putBoolean(AREA_LIMIT_REACHED, addAreaLimitReached);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addAreaLimitReached = getArguments().getBoolean(AREA_LIMIT_REACHED);
        }
    }

    /**
     * bluetoothHolder is injected at the start of this method, not in onAttach, so it is null
     * until the first view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((TalviLorApplication) getActivity().getApplication()).getRxBluetoothComponent().inject(this);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_area_selection, container, false);
        // The listener is set in onAttach, which runs before onCreateView. The hand name is
        // lowercased, inserted into area_selection_p1, and the result is parsed as HTML.
        String handName = onAreaSelectionFragmentListener.getHandBeingCalibrated().
                toLowerCase();

        ((TextView) view.findViewById(R.id.tv_pull_area_selection_desc))
                .setText(Html.fromHtml(String.format(getString(R.string.area_selection_p1),
                        handName)));
        next = view.findViewById(R.id.ic_area_selection_next_button);
        // Style the buttons;
        next.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.main_button_text_color));
        // Disabled until an area is picked from the list.
        next.setEnabled(false);
        next.setBackgroundResource(R.drawable.init_calibration_next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the most recently picked area id.
                onAreaSelectionFragmentListener.saveAreaSelectedAndMoveToGestureStart(selectedArea);
            }
        });

        RecyclerView pullAreaList = view.findViewById(R.id.pull_area_list);
        pullAreaList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Choices come from Constants.PULL_AREAS, and picks come back through gestureSelected on
        // this fragment.
        pullAreaList.setAdapter(new PullAreaChoicesAdapter(Constants.PULL_AREAS, this, getActivity().getApplicationContext()));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity, not the passed context, is cast. A failed cast is rethrown with a message
        // naming the missing interface.
        try {
            onAreaSelectionFragmentListener = (OnAreaSelectionFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnAreaSelectionFragmentListener");
        }
    }

    @Override
    public void gestureSelected(PullArea pullArea) {
        // Each pick overwrites the previous one. The area limit only stops the button from
        // enabling; the id is still recorded.
        selectedArea = pullArea.getPullAreaId();
        if (!addAreaLimitReached) {
            next.setEnabled(true);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAreaSelectionFragmentListener {

        /**
         * Saves the area selection and navigates to the gesture start screen
         * @param area the area selected
         */
        void saveAreaSelectedAndMoveToGestureStart(int area);

        /**
         * Navigates to the gesture start screen
         */
        void moveToGestureStartFragment();

        /**
         * Returns the hand being calibrated
         * @return  hand being calibrated
         */
        String getHandBeingCalibrated();
    }
}
