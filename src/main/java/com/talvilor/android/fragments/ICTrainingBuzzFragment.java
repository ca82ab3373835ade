/*
 * Shows a yes/no check screen and reports the answer to the host Activity through
 * OnTrainingBuzzListener. onAttach casts the context to that interface so the two buttons built in
 * onCreateView can call it. onDetach drops the reference again.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.talvilor.android.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ICTrainingBuzzFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ICTrainingBuzzFragment extends Fragment {

    private OnTrainingBuzzListener mListener;

    public ICTrainingBuzzFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so no Bundle is set on the new fragment.
     */
    public static ICTrainingBuzzFragment newInstance() {
        return new ICTrainingBuzzFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        View root = inflater.inflate(R.layout.fragment_training_buzz, container, false);
        Button yes = root.findViewById(R.id.ic_training_check_yes);
        Button no = root.findViewById(R.id.ic_training_check_no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.trainingCheckVerificationPassed();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.trainingCheckVerificationFailed();
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names the required interface, rather than later on a button press.
            mListener = (OnTrainingBuzzListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnTrainingBuzzListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * trainingCheckVerificationPassed maps to the yes button and trainingCheckVerificationFailed
     * to the no button.
     */
    public interface OnTrainingBuzzListener {
        void trainingCheckVerificationPassed();

        void trainingCheckVerificationFailed();
    }
}
