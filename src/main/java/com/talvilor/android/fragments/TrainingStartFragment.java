/*
 * Shows the intro screen for a training step in start or verify mode and hands control back to the
 * host activity when the user presses the start button. The mode comes from the argument bundle
 * written by newInstance and read in onCreate. onAttach binds the host as
 * OnICTrainingStartFragmentListener before onCreateView uses it to get the hand name and to wire
 * the button. While resumed, the fragment holds a subscription to the RxBus stream, which is
 * cleared on pause.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvilor.android.R;
import com.talvilor.android.rx.RxBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import timber.log.Timber;

public class TrainingStartFragment extends Fragment {

    private static final String TAG = "TrainingStartFragment";
    /**
     * Mode values for newInstance; setDetailsBasedOnType handles only these two.
     */
    public static final int TRAINING_START = 1;
    public static final int TRAINING_VERIFY = 2;
    private static final String TRAINING_TYPE = "training_type";

    private CompositeDisposable compositeDisposable;
    /**
     * Stays 0 when no arguments were set, and 0 matches neither mode.
     */
    private int trainingType;
    /**
     * Set in onAttach and nulled in onDetach, so it may be used only between those callbacks;
     * onCreateView falls inside that window.
     */
    private OnICTrainingStartFragmentListener onICTrainingStartFragmentListener;

    public TrainingStartFragment() {
        super();
    }

    public static TrainingStartFragment newInstance(int trainingType) {
        TrainingStartFragment fragment = new TrainingStartFragment();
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
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casts the activity rather than the context argument; a host without the interface is
            // reported with a message that names it.
            onICTrainingStartFragmentListener = (OnICTrainingStartFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnICTrainingStartFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onICTrainingStartFragmentListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training_start, container, false);
        TextView trainingTitle = view.findViewById(R.id.tv_training_time_title);
        TextView trainingContent = view.findViewById(R.id.training_time_p1);
        Button trainingTimer = view.findViewById(R.id.ic_training_start_button);
        setDetailsBasedOnType(trainingTitle, trainingContent, trainingTimer);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new container on each resume; messages from the bus are received and ignored, and
        // stream errors are logged.
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(
                RxBus.getInstance().toObservable()
                        .subscribe(new Consumer<Object>() {
                                       @Override
                                       public void accept(Object message) {
                                       }
                                   },

                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        Timber.e("Error getting message: " + throwable);
                                    }
                                }));
    }

    @Override
    public void onPause() {
        // clear disposes the subscription but leaves the container usable; onResume creates a new
        // one anyway.
        compositeDisposable.clear();
        super.onPause();
    }

    private void setDetailsBasedOnType(TextView trainingTitle, TextView trainingContent, Button trainingTimer) {
        // Any other trainingType keeps the texts from the layout and gives the button no click
        // listener.
        switch (trainingType) {
            case TRAINING_START:
                trainingTitle.setText(getString(R.string.training_time_title));
                // The hand name is upper-cased before it is put into the training_time_p1 format
                // string, so left appears as LEFT.
                String hand = onICTrainingStartFragmentListener.getHandBeingCalibrated().toUpperCase();
                trainingContent.setText(String.format(getString(R.string.training_time_p1), hand));
                trainingTimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands the current mode to the host along with the request to move to the
                        // timer step.
                        onICTrainingStartFragmentListener.moveToTrainingTimer(TrainingStartFragment.this.trainingType);
                    }
                });
                break;
            case TRAINING_VERIFY:
                trainingTitle.setText(getString(R.string.training_time_check_it_title));
                // Verify mode changes only the title; the body uses the same format string and
                // hand name as start mode.
                String actualHand = onICTrainingStartFragmentListener.getHandBeingCalibrated().toUpperCase();
                trainingContent.setText(String.format(getString(R.string.training_time_p1), actualHand));
                trainingTimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onICTrainingStartFragmentListener.moveToTrainingTimer(TrainingStartFragment.this.trainingType);
                    }
                });
                break;
        }
    }

    /**
     * Host contract: it supplies the hand being calibrated and carries out the move to the timer
     * step.
     */
    public interface OnICTrainingStartFragmentListener {
        String getHandBeingCalibrated();

        void moveToTrainingTimer(int trainingType);
    }
}
