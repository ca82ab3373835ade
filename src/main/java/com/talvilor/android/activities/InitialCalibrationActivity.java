/*
 * Drives a calibration flow by swapping one fragment at a time into the container as each fragment
 * calls back through the listener interfaces. The fields hold the flow's state (type, address,
 * hand, area, slots) that later steps read. onCreate picks the first screen from the intent's
 * calibration type, and each later move is triggered by a fragment callback. Commands go to the
 * band through RxBluetoothHolder connections, and the gesture-slot reply arrives as an event on
 * RxBus. A passed verification saves the gesture's data on the band and finishes the activity; a
 * failed one clears the attempt and returns to the training start.
 */
package com.talvilor.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.R;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.events.GestureSlotsAvailableEvent;
import com.talvilor.android.fragments.ICAreaSelectionFragment;
import com.talvilor.android.fragments.ICGestureStartTrainingFragment;
import com.talvilor.android.fragments.ICSelectHandFragment;
import com.talvilor.android.fragments.ICTrainingBuzzFragment;
import com.talvilor.android.fragments.ICTrainingTimerFragment;
import com.talvilor.android.fragments.TrainingStartFragment;
import com.talvilor.android.rx.RxBluetoothHolder;
import com.talvilor.android.rx.RxBus;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Trains a gesture on a band, one fragment at a time in the container:
 * ADD_BAND: select hand, area selection, training, verification, then the band is recorded.
 * ADD_PULL_AREA: the same from the area selection on, for the side given.
 * RETRAIN_PULL_AREA: the slot given is deleted on the band and its area trained again.
 */
public class InitialCalibrationActivity extends AppCompatActivity implements
        ICSelectHandFragment.OnSelectHandFragmentListener,
        ICAreaSelectionFragment.OnAreaSelectionFragmentListener,
        ICGestureStartTrainingFragment.OnGestureTrainingStartListener,
        TrainingStartFragment.OnICTrainingStartFragmentListener,
        ICTrainingTimerFragment.OnICTrainingTimerFragmentListener,
        ICTrainingBuzzFragment.OnTrainingBuzzListener {

    /**
     * Holds only the gesture-slot event subscription; clearing it in onDestroy stops that event
     * from opening a fragment afterwards. The band writes are not added here.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private int calibrationType;
    private String deviceAddress;
    /**
     * "Left" or "Right".
     */
    private String hand;
    /**
     * -1 means not chosen yet; set by the area screen or, when retraining, from the intent.
     */
    private int selectedArea = -1;
    /**
     * The band slot whose gesture is retrained; stays -1 outside RETRAIN_PULL_AREA.
     */
    private int retrainSlot = -1;
    /**
     * The slot the band gave for the current attempt; -1 until the timer fragment reports it.
     */
    private int currentGestureTrainingSlot = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_calibration);

        Intent intent = getIntent();
        // The default 0 is used when no type is given; a value that matches none of the cases
        // leaves the container empty.
        calibrationType = intent.getIntExtra(Constants.INITIAL_CALIB_SEGMENT, 0);
        deviceAddress = intent.getStringExtra(Constants.ADD_PULL_AREA_DEVICE);
        switch (calibrationType) {
            case Constants.ADD_BAND:
                showFragment(ICSelectHandFragment.newInstance());
                break;
            case Constants.ADD_PULL_AREA:
                hand = intent.getStringExtra(Constants.ADD_PULL_AREA_SIDE);
                moveToAreaSelectionFragment();
                break;
            case Constants.RETRAIN_PULL_AREA:
                // When retraining, the hand comes from the stored band record rather than the
                // intent, and the area selection is skipped since the area and slot are both
                // given.
                hand = BandAppDataHelper.INSTANCE.getBandForSerialNumber(deviceAddress).getBandSide();
                selectedArea = intent.getIntExtra(Constants.PULL_AREA_ID, -1);
                retrainSlot = intent.getIntExtra(Constants.PULL_AREA_INDEX_IN_BAND, -1);
                moveToGestureStartFragment();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        compositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * The timer fragment calls its listener from background threads, so the change is made on the
     * main thread.
     */
    private void showFragment(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.initial_calibration_container, fragment)
                        .commit();
            }
        });
    }

    /**
     * Writes each payload in turn to the band being calibrated; results are only logged.
     */
    private void writeToBand(final UUID characteristic, final byte[]... payloads) {
        // Once the connection is ready, each payload's write is started in the order given; they
        // are subscribed separately, so a failed write does not stop the ones after it.
        RxBluetoothHolder.getInstance(getApplicationContext())
                .getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
                    @Override
                    public void connectionReady(RxBleConnection connection) {
                        for (byte[] payload : payloads) {
                            connection.writeCharacteristic(characteristic, payload)
                                    .subscribe(
                                            bytes -> Timber.d("Write to " + characteristic + " returns with: bytes = [" + Arrays.toString(bytes) + "]"),
                                            throwable -> Timber.e(throwable, "Write to " + characteristic + " failed."));
                        }
                    }
                });
    }

    @Override
    public void setSelectedHand(String hand) {
        this.hand = hand;
    }

    @Override
    public void sendBuzzToCurrentlySelectedBand() {
        writeToBand(Constants.COMMAND_CHAR,
                BluetoothPayloads.getBuzzPayload(Constants.BUZZ_DURATION_HIGH, Constants.BUZZ_INTENSITY_HIGH));
    }

    /**
     * Asks the band for its gesture slots; the area selection opens with the limit reached when no
     * slot is free.
     */
    @Override
    public void moveToAreaSelectionFragment() {
        // firstElement takes only the first slots event and then completes, so later events are
        // ignored. The subscription is made before the request below is written, so it is in place
        // before the band can answer.
        compositeDisposable.add(RxBus.getInstance().toObservable()
                .ofType(GestureSlotsAvailableEvent.class)
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        event -> showFragment(ICAreaSelectionFragment.newInstance(event.getGestureSlots().isEmpty())),
                        throwable -> Timber.e(throwable, "Error getting gesture slots.")));
        writeToBand(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureInfoPayload());
    }

    @Override
    public void saveAreaSelectedAndMoveToGestureStart(int area) {
        selectedArea = area;
        moveToGestureStartFragment();
    }

    @Override
    public void moveToGestureStartFragment() {
        showFragment(ICGestureStartTrainingFragment.newInstance(ICGestureStartTrainingFragment.TRAINING_START));
    }

    @Override
    public String getHandBeingCalibrated() {
        return hand;
    }

    @Override
    public String getDeviceBeingCalibrated() {
        return deviceAddress;
    }

    /**
     * Returns the same address as getDeviceBeingCalibrated; the two methods serve different
     * listener interfaces.
     */
    @Override
    public String getCurrentDeviceBeingCalibrated() {
        return deviceAddress;
    }

    @Override
    public void moveToTrainingStartFragment() {
        showFragment(TrainingStartFragment.newInstance(TrainingStartFragment.TRAINING_START));
    }

    @Override
    public void moveToVerification() {
        showFragment(TrainingStartFragment.newInstance(TrainingStartFragment.TRAINING_VERIFY));
    }

    @Override
    public void moveToTrainingTimer(int trainingType) {
        // The old gesture is deleted first, so its slot is free when the timer asks for one.
        if (calibrationType == Constants.RETRAIN_PULL_AREA && trainingType == TrainingStartFragment.TRAINING_START) {
            writeToBand(Constants.COMMAND_CHAR, BluetoothPayloads.getDeleteGesturePayload(retrainSlot));
        }
        // The timer is shown for both passes; only a TRAINING_START pass in a retrain sends the
        // delete first.
        showFragment(ICTrainingTimerFragment.newInstance(trainingType));
    }

    @Override
    public void setCurrentGestureTrainingSlot(int slot) {
        // Called by the timer fragment, possibly off the main thread; the value is read when
        // verification passes or fails.
        currentGestureTrainingSlot = slot;
    }

    @Override
    public void moveToVerificationStart() {
        showFragment(ICGestureStartTrainingFragment.newInstance(ICGestureStartTrainingFragment.TRAINING_VERIFY));
    }

    @Override
    public void moveToTrainingBuzz() {
        showFragment(ICTrainingBuzzFragment.newInstance());
    }

    /**
     * Stores the area in the trained slot and, for a new band, the hand in the band data; once the
     * band took the writes, a new band is recorded in the app and the activity finishes.
     */
    @Override
    public void trainingCheckVerificationPassed() {
        // The slot is copied before the connection is awaited, so a reset of the field while the
        // writes run does not change which slot is saved.
        final int slot = currentGestureTrainingSlot;
        RxBluetoothHolder.getInstance(getApplicationContext())
                .getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
                    @Override
                    public void connectionReady(final RxBleConnection connection) {
                        // The area id is stored with the slot and an empty nickname.
                        Single<byte[]> writes = connection.writeCharacteristic(Constants.COMMAND_CHAR,
                                BluetoothPayloads.getSaveGestureExtraDataPayload(slot, selectedArea, ""));
                        if (calibrationType == Constants.ADD_BAND) {
                            // Any hand other than Constants.LEFT, null included, is written as the
                            // right band.
                            final String bandHand = Constants.LEFT.equals(hand) ? Constants.BAND_LEFT : Constants.BAND_RIGHT;
                            // flatMap starts the band-data write only after the first write
                            // succeeds; if either fails, the error is logged, nothing is recorded
                            // and the activity stays open.
                            writes = writes.flatMap(bytes -> connection.writeCharacteristic(Constants.BAND_DATA_CHAR,
                                    BluetoothPayloads.getExtraBandDataPayload(bandHand, Constants.THROTTLE_DURATION_OFF, 4)));
                        }
                        // Results are handled on the main thread, where the database and
                        // preferences are updated and finish is called; every calibration type
                        // finishes on success.
                        writes.observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        bytes -> {
                                            if (calibrationType == Constants.ADD_BAND) {
                                                recordBand();
                                            }
                                            finish();
                                        },
                                        throwable -> Timber.e(throwable, "Saving the trained gesture failed."));
                    }
                });
    }

    /**
     * Recording can be repeated without harm: the insert skips an existing band, and the address
     * set ignores a duplicate. A missing set (null) starts empty.
     */
    private void recordBand() {
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(deviceAddress, hand, "", true);
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        Set<String> configuredDevices = preferencesHelper.getStringSetInSharedPreferences(Constants.CONFIGURED_DEVICES);
        if (configuredDevices == null) {
            configuredDevices = new HashSet<>();
        }
        configuredDevices.add(deviceAddress);
        preferencesHelper.saveStringSetInSharedPreferences(Constants.CONFIGURED_DEVICES, configuredDevices);
        // Marks that at least one gesture was trained, whatever was stored before.
        preferencesHelper.saveBooleanInSharedPreferences(Constants.PREF_FIRST_GESTURE_TRAINED, true);
    }

    /**
     * Stops the training on the band and empties the slot it gave, then starts the training again.
     */
    @Override
    public void trainingCheckVerificationFailed() {
        // -1 means the band never reported a slot for this attempt, so there is nothing to delete
        // and only the abort is sent.
        if (currentGestureTrainingSlot != -1) {
            // Both payloads go in one call, so the abort is started before the delete.
            writeToBand(Constants.COMMAND_CHAR, BluetoothPayloads.getAbortGesturePayload(),
                    BluetoothPayloads.getDeleteGesturePayload(currentGestureTrainingSlot));
        } else {
            writeToBand(Constants.COMMAND_CHAR, BluetoothPayloads.getAbortGesturePayload());
        }
        // Reset so the next attempt has no slot until the timer reports a new one.
        currentGestureTrainingSlot = -1;
        moveToGestureStartFragment();
    }
}
