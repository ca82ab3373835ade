/*
 * Shows a confirmation dialog labelled with a hand name passed as an argument; confirming calls
 * back the target fragment and closes the dialog, and cancelling only closes it. The caller must
 * create it through the factory method and set a target fragment implementing the nested listener.
 */
package com.talvilor.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvilor.android.R;

public class DeleteBandFragment extends DialogFragment{

    /**
     * Argument key for the hand label.
     */
    private static final String ARG_HAND = "Hand";
    private String hand;

    public DeleteBandFragment() {
    }

    public static DeleteBandFragment newInstance(String hand) {
        Bundle args = new Bundle();
        args.putString(ARG_HAND, hand);
        DeleteBandFragment fragment = new DeleteBandFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must come from newInstance.
        hand = getArguments().getString(ARG_HAND);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_band, container);
        final Button delete = view.findViewById(R.id.db_delete_button);
        final Button cancel = view.findViewById(R.id.db_cancel_button);
        final TextView bandTV = view.findViewById(R.id.band_label);
        bandTV.setText(hand);
        // The target is cast on each delete click: a target that is not a
        // DeleteBandFragmentListener throws ClassCastException, and no target gives a
        // NullPointerException. The callback runs before dismissal.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeleteBandFragmentListener) getTargetFragment()).onDeleteBand();
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public interface DeleteBandFragmentListener{
        void onDeleteBand();
    }
}
