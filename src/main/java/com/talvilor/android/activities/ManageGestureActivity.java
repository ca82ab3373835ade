/*
 * Reads a gesture's fields from the intent, shows them in ManageGestureActivityFragment, and turns
 * each change the fragment reports into one command written to the band. Most changes use
 * writeCommand and leave the screen open. Deleting waits for the band's answer and then closes the
 * screen, while retraining and device details start other activities on top of this one. The
 * device address and pull area id read in onCreate are shared by every later callback.
 */
package com.talvilor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.polidea.rxandroidble2.RxBleConnection;
import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.R;
import com.talvilor.android.fragments.ManageGestureActivityFragment;
import com.talvilor.android.rx.RxBluetoothHolder;

import java.util.Arrays;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import timber.log.Timber;

/**
 * Manages one trained gesture of a band: hosts ManageGestureActivityFragment and writes each
 * change to the band's command characteristic.
 */
public class ManageGestureActivity extends AppCompatActivity
        implements ManageGestureActivityFragment.OnManageGestureFragmentListener {

    /**
     * The band's address, used to get its connection for each write and passed on to the
     * activities this one starts.
     */
    private String deviceAddress;
    /**
     * Defaults to 0 when the extra is missing; only retrainGesture reads it after onCreate.
     */
    private int pullAreaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_gesture);

        Toolbar toolbar = findViewById(R.id.manage_gesture_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Manage Gesture");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The extras are the ones ManageDeviceActivity.manageGesture puts.
        Intent intent = getIntent();
        deviceAddress = intent.getStringExtra(Constants.ADD_PULL_AREA_DEVICE);
        pullAreaId = intent.getIntExtra(Constants.PULL_AREA_ID, 0);

        // Every numeric extra defaults to 0 and the enabled flag to false, so a missing extra
        // shows as zero or disabled rather than failing.
        ManageGestureActivityFragment fragment = ManageGestureActivityFragment.newInstance(
                pullAreaId,
                intent.getIntExtra(Constants.PULL_AREA_INDEX_IN_BAND, 0),
                intent.getStringExtra(Constants.PULL_AREA_NICKNAME),
                intent.getBooleanExtra(Constants.PULL_AREA_IS_ENABLED, false),
                intent.getIntExtra(Constants.PULL_AREA_INTENSITY, 0),
                intent.getIntExtra(Constants.PULL_AREA_GESTURE_CONFIGURATION, 0),
                intent.getIntExtra(Constants.PULL_AREA_GESTURE_GRAVITY, 0));
        // replace is used without a back stack entry, so Back leaves the activity rather than
        // emptying the container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.manage_gesture_container, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the payload to the band's command characteristic. The write is not tied to this
     * screen, so leaving it does not cancel a pending write.
     */
    private void writeCommand(final String description, final byte[] payload) {
        RxBluetoothHolder.getInstance(getApplicationContext()).getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection connection) {
                // The result is not moved to the main thread, since the handlers only log.
                connection.writeCharacteristic(Constants.COMMAND_CHAR, payload)
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d(description + " written: " + Arrays.toString(bytes));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, description + " failed");
                            }
                        });
            }
        });
    }

    @Override
    public void deleteGesture(int gestureIndex) {
        // Unlike writeCommand, this waits for the band's answer before leaving the screen.
        RxBluetoothHolder.getInstance(getApplicationContext()).getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection connection) {
                // Back to the band once the band has answered the write, so its gesture list is
                // read without the deleted slot.
                connection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getDeleteGesturePayload(gestureIndex))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("Delete gesture written: " + Arrays.toString(bytes));
                                finish();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "Delete gesture failed");
                                // finish is called on failure too, so the screen closes whether or
                                // not the band applied the delete.
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    public void enableStateChanged(int gestureIndex, boolean isEnabled) {
        // isEnabled is written as the fragment sent it; nothing local is changed, and a failed
        // write is only logged.
        writeCommand("Gesture state", BluetoothPayloads.getChangeGestureStatePayload(gestureIndex, isEnabled));
    }

    @Override
    public void retrainGesture(int gestureIndex) {
        // These extras are the ones InitialCalibrationActivity reads for RETRAIN_PULL_AREA; this
        // screen is not finished, so it is shown again after the retrain.
        Intent intent = new Intent(this, InitialCalibrationActivity.class);
        intent.putExtra(Constants.INITIAL_CALIB_SEGMENT, Constants.RETRAIN_PULL_AREA);
        intent.putExtra(Constants.ADD_PULL_AREA_DEVICE, deviceAddress);
        intent.putExtra(Constants.PULL_AREA_INDEX_IN_BAND, gestureIndex);
        intent.putExtra(Constants.PULL_AREA_ID, pullAreaId);
        startActivity(intent);
    }

    @Override
    public void setGestureMotionTolerance(int gestureIndex, int tolerance) {
        // The tolerance is passed to the payload builder as given; no range is checked here.
        writeCommand("Gesture motion", BluetoothPayloads.getSetGestureMotionPayload(gestureIndex, tolerance));
    }

    @Override
    public void setGestureGravityTolerance(int gestureIndex, int tolerance) {
        writeCommand("Gesture gravity", BluetoothPayloads.getSetGestureGravityPayload(gestureIndex, tolerance));
    }

    /**
     * The pullAreaId parameter shadows the field, so the id written is the one the fragment
     * passes.
     */
    @Override
    public void saveNicknameToBand(int pullAreaId, int pullAreaIndex, String nickname) {
        // Command 20 takes the slot, then the pull area id, then the nickname.
        writeCommand("Gesture nickname", BluetoothPayloads.getSaveGestureExtraDataPayload(pullAreaIndex, pullAreaId, nickname));
    }

    @Override
    public void goToDeviceDetails() {
        // The address and a true SHOULD_SKIP_TO_DEVICE_DETAILS flag are the only extras; this
        // activity is not finished and stays underneath.
        Intent intent = new Intent(this, ManageDeviceActivity.class);
        intent.putExtra(Constants.ADD_PULL_AREA_DEVICE, deviceAddress);
        intent.putExtra(Constants.SHOULD_SKIP_TO_DEVICE_DETAILS, true);
        startActivity(intent);
    }
}
