/*
 * Runs the timed gesture training or verification step with a band over Bluetooth and reacts to
 * gesture events from the app's RxBus. onStart subscribes to the bus in a fresh
 * compositeDisposable, then setDetailsBasedOnType sets the text and starts the timers for the mode
 * from the arguments. In start mode, a 3 s pause comes before a gesture-info write. A slots event
 * then picks the first slot, stores it with the host and writes the start-training payload, and a
 * registered gesture moves on to verification. In verify mode, a received gesture moves on to the
 * buzz check. A 25 s timer ends either mode with a restart dialog, and onStop cancels the
 * subscription and timers.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.R;
import com.talvilor.android.events.GestureEvent;
import com.talvilor.android.events.GestureSlotsAvailableEvent;
import com.talvilor.android.rx.RxBluetoothHolder;
import com.talvilor.android.rx.RxBus;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ICTrainingTimerFragment extends Fragment {

    private static final String TRAINING_TYPE = "training_type";
    private TextView title;
    private TextView description;
    /**
     * Created anew in each onStart and holds the bus subscription and every timer. clear()
     * disposes them all but leaves the container usable, so later add calls still work.
     */
    private CompositeDisposable compositeDisposable;
    private ImageView trainingAnimation;
    private int trainingType;
    /**
     * Gate for gesture events. It is set when training or verification starts and reset on success
     * or timeout, so events after the first match are ignored.
     */
    private boolean trainingInProgress = false;
    private TextView instruction;

    /**
     * Set from the host Activity in onAttach and nulled in onDetach.
     */
    private OnICTrainingTimerFragmentListener onICTrainingTimerFragmentListener;

    CompositeDisposable timerSubscription = new CompositeDisposable();

    public static ICTrainingTimerFragment newInstance(int trainingType) {
        ICTrainingTimerFragment fragment = new ICTrainingTimerFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ictraining_timer, container, false);

        title = view.findViewById(R.id.ic_training_timer_title);
        description = view.findViewById(R.id.ic_training_timer_p1);
        instruction = view.findViewById(R.id.training_instruction_text);

        // The layout's drawable must be an AnimationDrawable or the cast below throws. Starting it
        // here runs the animation as soon as the view exists.
        trainingAnimation = view.findViewById(R.id.training_animation);

        ((AnimationDrawable) trainingAnimation.getDrawable()).start();

        return view;
    }

    /**
     * Waits 3 s on the io scheduler, then moves to the main thread to call startGestureTraining,
     * which changes fragment state read by the bus handler.
     */
    private void startTimerToAllowForArmMovement() {
        Timber.d("Starting Timer for arm movement.");
        Single<Long> single = Single.timer(3, TimeUnit.SECONDS, Schedulers.io());
        // Held in the fragment's compositeDisposable, so onStop cancels this 3 s timer.
        final CompositeDisposable armMovementDisposable = new CompositeDisposable();
        compositeDisposable.add(armMovementDisposable);

        armMovementDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // Clearing only the inner container disposes this finished timer without
                        // touching the bus subscription held in the outer one.
                        armMovementDisposable.clear();
                        Timber.d("Timer complete starting training.");
                        startGestureTraining();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Timber.e(throwable, "Timer failed with: throwable = [" + throwable + "]");
                    }
                }));
    }

    /**
     * Sets trainingInProgress first so a gesture event that arrives during the Bluetooth work is
     * already accepted. It then starts the 25 s cancel timer and writes the gesture-info command
     * to the command characteristic of the device the listener names.
     */
    private void startGestureTraining() {
        trainingInProgress = true;
        startCancelTimer();
        RxBluetoothHolder.getInstance(getActivity().getApplicationContext())
                .getConnection(onICTrainingTimerFragmentListener.getCurrentDeviceBeingCalibrated(),
                        new RxBluetoothHolder.BleConnectionCallback() {
                            @Override
                            public void connectionReady(RxBleConnection connection) {
                                // The write result is only logged; no fragment state changes here.
                                connection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureInfoPayload())
                                        .subscribe(new Consumer<byte[]>() {
                                            @Override
                                            public void accept(byte[] bytes) {
                                                Timber.d("gesture info returns with: bytes = [" + Arrays.toString(bytes) + "]");
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) {
                                                Timber.e(throwable, "Error getting gesture info.");
                                            }
                                        });
                            }
                        });

    }

    /**
     * Start mode waits 3 s before training. Verify mode begins at once, so it sets
     * trainingInProgress and starts the cancel timer itself instead of going through
     * startGestureTraining, and it also hides the instruction line. Any other trainingType sets no
     * text and starts no timer.
     */
    private void setDetailsBasedOnType(TextView title, TextView description) {
        switch (trainingType) {
            case ICGestureStartTrainingFragment.TRAINING_START:
                title.setText(getString(R.string.training_time_title));
                description.setText(getString(R.string.training_time_timer_p1));
                startTimerToAllowForArmMovement();
                break;
            case ICGestureStartTrainingFragment.TRAINING_VERIFY:
                title.setText(getString(R.string.training_time_check_it_title));
                description.setText(getString(R.string.perform_gesture));
                instruction.setVisibility(View.INVISIBLE);
                trainingInProgress = true;
                startCancelTimer();
                break;
        }
    }

    /**
     * Fires after 25 s unless compositeDisposable is cleared first, either by a registered gesture
     * in start mode or by onStop.
     */
    private void startCancelTimer() {
        Timber.d("Starting Timer for cancel on not recognizing gestures.");
        Single<Long> single = Single.timer(25, TimeUnit.SECONDS, Schedulers.io());


        compositeDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // Clearing also disposes the bus subscription, so no gesture event can act
                        // after the timeout. With trainingInProgress false, the flow then waits on
                        // the dialog.
                        compositeDisposable.clear();
                        Timber.d("Timer complete starting training.");

                        trainingInProgress = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Please restart the training process.")
                                .setTitle("Connection Lost")
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        onICTrainingTimerFragmentListener.trainingCheckVerificationFailed();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        // Outside taps do not dismiss the dialog. Pressing ok calls
                        // trainingCheckVerificationFailed on the host.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Timber.e(throwable, "Timer failed with: throwable = [" + throwable + "]");
                    }
                }));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casts the Activity, not the passed context. A host without the interface gets a
            // ClassCastException here.
            onICTrainingTimerFragmentListener = (OnICTrainingTimerFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnTrainingBuzzListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onICTrainingTimerFragmentListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read once per onStart and captured for the slots handler, so the start-training write
        // goes to the device named at that moment.
        final String device = onICTrainingTimerFragmentListener.getCurrentDeviceBeingCalibrated();
        // Re-created on every start because onStop cleared the last one. The bus subscription is
        // added before setDetailsBasedOnType runs, so events caused by the start-mode writes are
        // caught.
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(RxBus.getInstance().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        //If got a gesture event
                        if (o instanceof GestureEvent) {
                            // Each event is checked against both the mode and trainingInProgress.
                            // An event with the wrong code, or one that arrives outside an active
                            // run, falls through with no effect.
                            GestureEvent event = (GestureEvent) o;
                            //We are in training mode.
                            if (trainingType == ICGestureStartTrainingFragment.TRAINING_START && trainingInProgress) {
                                //Gesture code is 1
                                if (event.getGestureCode() == Constants.GESTURE_REGISTERED) {
                                    //We are done with this processing.
                                    trainingInProgress = false;
                                    // Stops the 25 s cancel timer and the bus subscription. The 3
                                    // s delay below is added after the clear, so it still runs.
                                    compositeDisposable.clear();
                                    instruction.setVisibility(View.INVISIBLE);
                                    title.setText(R.string.gesture_recorded);
                                    description.setText("Great job! You're set.\nLet's check it!");
                                    //Success

                                    trainingAnimation.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.training_completed_transition));

                                    ((AnimationDrawable) trainingAnimation.getDrawable()).start();

                                    // Delays 3 s so the completion animation plays before leaving.
                                    // onStop cancels it. The tick is delivered on the main thread,
                                    // where moveToVerificationStart changes fragments.
                                    compositeDisposable.add(Single.timer(3, TimeUnit.SECONDS)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Long>() {
                                                @Override
                                                public void accept(Long aLong) {
                                                    onICTrainingTimerFragmentListener.moveToVerificationStart();
                                                }
                                            }));

                                }
                            }
                            //We are in verification mode
                            else if (trainingType == ICGestureStartTrainingFragment.TRAINING_VERIFY && trainingInProgress) {
                                //If this was the gesture
                                if (event.getGestureCode() == Constants.GESTURE_RECEIVED) {
                                    //Stop being in verification
                                    trainingInProgress = false;
                                    // Resetting the flag turns any further gesture event in verify
                                    // mode into a no-op.
                                    onICTrainingTimerFragmentListener.moveToTrainingBuzz();
                                }
                            }
                        } else if (o instanceof GestureSlotsAvailableEvent) {
                            // Handled in either mode, whether or not training is in progress. With
                            // slots [3, 5], slot 3 is stored through setCurrentGestureTrainingSlot
                            // and sent in the start-training payload. An empty list only logs an
                            // error, so no training starts, and in start mode the 25 s timer then
                            // ends the wait.
                            final GestureSlotsAvailableEvent gestureSlotsAvailableEvent = (GestureSlotsAvailableEvent) o;
                            if (gestureSlotsAvailableEvent.getGestureSlots().size() > 0) {
                                RxBluetoothHolder.getInstance(getActivity().getApplicationContext())
                                        .getConnection(device, new RxBluetoothHolder.BleConnectionCallback() {
                                            @Override
                                            public void connectionReady(RxBleConnection connection) {
                                                // The slot is stored with the host before the write
                                                // is issued, so the host has it whatever the write's
                                                // outcome.
                                                onICTrainingTimerFragmentListener.setCurrentGestureTrainingSlot(gestureSlotsAvailableEvent.getGestureSlots().get(0));
                                                connection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.startTrainingPayload(gestureSlotsAvailableEvent.getGestureSlots().get(0)))
                                                        .subscribe(new Consumer<byte[]>() {
                                                            @Override
                                                            public void accept(byte[] bytes) {
                                                                Timber.d("Start training called with: bytes = [" + Arrays.toString(bytes) + "]");
                                                            }
                                                        }, new Consumer<Throwable>() {
                                                            @Override
                                                            public void accept(Throwable throwable) {
                                                                Timber.e(throwable, "Start training failed with error: " + throwable);
                                                            }
                                                        });
                                            }
                                        });

                            } else {
                                Timber.e("No slots available!");
                            }

                        }
                    }
                }));

        // title and description are the views found in onCreateView, which runs before onStart in
        // the lifecycle, so they are set here.
        setDetailsBasedOnType(title, description);
    }

    @Override
    public void onStop() {
        // Disposes the bus subscription and every pending timer before the superclass stop, so no
        // bus event or timer callback runs while the fragment is stopped. onStart builds a new
        // container on return.
        compositeDisposable.clear();
        super.onStop();
    }

    /**
     * moveToVerificationStart and moveToTrainingBuzz advance after success in start and verify
     * mode. setCurrentGestureTrainingSlot records the chosen slot, getCurrentDeviceBeingCalibrated
     * names the Bluetooth device, and trainingCheckVerificationFailed is called from the timeout
     * dialog.
     */
    public interface OnICTrainingTimerFragmentListener {
        void moveToVerificationStart();

        void moveToTrainingBuzz();

        void setCurrentGestureTrainingSlot(int slot);

        String getCurrentDeviceBeingCalibrated();

        void trainingCheckVerificationFailed();
    }

}
