/*
 * Shows the intro screen that comes before gesture training or before verification. The mode is an
 * int argument that newInstance stores and onCreate reads. onCreateView puts the hand name from
 * the host Activity into the first paragraph, then sets the title and text for the mode and wires
 * the next button to the matching listener call. The host Activity must implement
 * OnGestureTrainingStartListener. onAttach checks this, and it runs before onCreateView, so the
 * listener is already set when the view is built.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvilor.android.R;

public class ICGestureStartTrainingFragment extends Fragment {
    /**
     * Mode values passed to newInstance; ICTrainingTimerFragment reuses them in its own
     * trainingType switch.
     */
    public static final int TRAINING_START = 1;
    public static final int TRAINING_VERIFY = 2;
    private static final String TRAINING_TYPE = "training_type";
    /**
     * Stays 0 when there are no arguments. onCreateView then matches neither case, so the title
     * keeps its layout text and the next button gets no listener.
     */
    private int trainingType;

    private OnGestureTrainingStartListener mListener;

    public ICGestureStartTrainingFragment() {
        // Required empty public constructor
    }

    /**
     * The mode goes into the arguments Bundle rather than a field, so it is kept when the system
     * re-creates the fragment through the empty constructor.
     */
    public static ICGestureStartTrainingFragment newInstance(int trainingType) {
        ICGestureStartTrainingFragment fragment = new ICGestureStartTrainingFragment();
        Bundle args = new Bundle();
        args.putInt(TRAINING_TYPE, trainingType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            trainingType = getArguments().getInt(TRAINING_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ic_gesture_start_training, container, false);

        TextView trainingTitle = view.findViewById(R.id.training_title);
        TextView trainingInfoParagraph1 = view.findViewById(R.id.tv_training_start_p1);
        TextView trainingInfoParagraph2 = view.findViewById(R.id.tv_training_start_p2);
        // Calls the host listener, so onAttach must already have run. The hand string fills the
        // format placeholder of gesture_training_start_p1, and the result is parsed as HTML.
        String hand = mListener.getHandBeingCalibrated();
        trainingInfoParagraph1.setText(Html.fromHtml(String.format(getResources().getString(R.string.gesture_training_start_p1), hand)));
        Button nextButton = view.findViewById(R.id.ic_area_selection_next_button);

        switch (trainingType) {
            case TRAINING_START:
                trainingTitle.setText(R.string.training_time_title);
                trainingInfoParagraph2.setText(R.string.gesture_training_start_p2);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.moveToTrainingStartFragment();
                    }
                });
                break;
            case TRAINING_VERIFY:
                trainingTitle.setText(R.string.training_time_check_it_title);
                // INVISIBLE, unlike GONE, hides the hand paragraph but keeps its space in the
                // layout.
                trainingInfoParagraph1.setVisibility(View.INVISIBLE);
                trainingInfoParagraph2.setText(R.string.gesture_training_verify_p2);
                trainingInfoParagraph2.setTextColor(getResources().getColor(R.color.ha_blue));
                // The size is in scaled pixels, so it follows the user's font-size setting.
                trainingInfoParagraph2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.moveToVerification();
                    }
                });
                break;
        }


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here at attach time, instead of hitting a null
        // listener later in onCreateView.
        if (context instanceof OnGestureTrainingStartListener) {
            mListener = (OnGestureTrainingStartListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the Activity reference, so the listener is only set between onAttach and
        // onDetach.
        mListener = null;
    }

    /**
     * getHandBeingCalibrated feeds the first paragraph. moveToTrainingStartFragment and
     * moveToVerification are the next-button targets for start mode and verify mode.
     */
    public interface OnGestureTrainingStartListener {
        String getDeviceBeingCalibrated();

        String getHandBeingCalibrated();

        void moveToTrainingStartFragment();

        void moveToVerification();
    }
}
