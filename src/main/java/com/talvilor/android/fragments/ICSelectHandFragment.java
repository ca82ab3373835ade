package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talvilor.android.R;

/**
 * A Fragment (that's it) for the user to select which hand to train with.  This Fragment actually has
 * no major function, other than to offer the user a UI to select which hand we are calibrating with and
 * the ability to test the buzzing for the TalviLor band.  While some of the logic happens in this Fragment
 * the logic happens in the Activity that this Fragment is attached to.
 * <p>
 * Use the {@link ICSelectHandFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ICSelectHandFragment extends Fragment {

    /**
     * Screen for picking the hand to calibrate and re-sending a test buzz. The host activity does
     * the work through OnSelectHandFragmentListener.
     */
    private ImageButton selectLeftHand;
    private ImageButton selectRightHand;

    private OnSelectHandFragmentListener selectHandFragmentListener;

    public ICSelectHandFragment() {
        // Required empty public constructor
    }

    public static ICSelectHandFragment newInstance() {
        ICSelectHandFragment fragment = new ICSelectHandFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast from getActivity() with no instanceof check. A host that does not implement
        // OnSelectHandFragmentListener fails here with ClassCastException.
        selectHandFragmentListener = (OnSelectHandFragmentListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Buzzes the selected band every time the fragment resumes, including on return from
        // another screen or app, not only on first display.
        selectHandFragmentListener.sendBuzzToCurrentlySelectedBand();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ic_select_hand, container, false);
        selectLeftHand = view.findViewById(R.id.ic_select_hand_left_button);
        selectRightHand = view.findViewById(R.id.ic_select_hand_right_button);
        final Button next = view.findViewById(R.id.ic_select_hand_next_button);
        next.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.main_button_text_color));
        // Next starts disabled. Only the two hand buttons enable it and switch its background to
        // the active drawable.
        next.setEnabled(false);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHandFragmentListener.moveToAreaSelectionFragment();
            }
        });
        //Handles logic of which button is enabled and selected.
        selectLeftHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hand goes to the host as the literal "Left" or "Right". Whatever reads it
                // must match these exact strings.
                selectHandFragmentListener.setSelectedHand("Left");
                // Selection is set in pairs, so after any click exactly one hand button is
                // selected.
                selectLeftHand.setSelected(true);
                selectRightHand.setSelected(false);
                next.setEnabled(true);
                next.setBackgroundResource(R.drawable.init_calibration_next_button);
            }
        });
        //Handles logic of which button is enabled and selected.
        selectRightHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHandFragmentListener.setSelectedHand("Right");
                selectRightHand.setSelected(true);
                selectLeftHand.setSelected(false);
                next.setEnabled(true);
                next.setBackgroundResource(R.drawable.init_calibration_next_button);
            }
        });
        view.findViewById(R.id.ic_select_hand_send_again_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user repeat the buzz without leaving the screen.
                selectHandFragmentListener.sendBuzzToCurrentlySelectedBand();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the host is not kept alive by this fragment.
        selectHandFragmentListener = null;
    }

    //Callbacks used to notify parent Activities.
    public interface OnSelectHandFragmentListener {
        void moveToAreaSelectionFragment();

        void setSelectedHand(String hand);

        void sendBuzzToCurrentlySelectedBand();
    }

}
