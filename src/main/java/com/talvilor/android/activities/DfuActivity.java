/*
 * Runs a firmware update on a band whose address arrives in the intent, showing progress and
 * allowing a confirmed cancel. On each resume, unless an update is running or has ended, a 3 s
 * timer connects to the band and reads its battery level. A first byte above 25, a missing
 * connection or a failed read leads to startDfu after another 3 s, while a low reading shows a
 * warning and the exit button instead. startDfu hands the bundled firmware package to DfuService,
 * and mDfuProgressListener, registered only between onResume and onPause, turns the service's
 * reports into progress text and retries. updateInProgress and updateEnded are the shared state
 * that decides what Back and onResume do.
 */
package com.talvilor.android.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.talvilor.android.Constants;
import com.talvilor.android.R;
import com.talvilor.android.rx.RxBluetoothHolder;
import com.talvilor.android.services.DfuService;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import timber.log.Timber;

public class DfuActivity extends AppCompatActivity {

    /**
     * Indeterminate while waiting or connecting, determinate once the service reports percentages.
     */
    ProgressBar updateProgressBar;
    DfuServiceController dfuServiceController;
    String deviceAddress;
    TextView progressStatus;
    TextView batteryWarning;
    Button exitComplete;
    /**
     * Retries left after a DFU error; each error while it is above 0 decrements it and restarts,
     * so starting at 5 the band gets 1 first attempt plus 5 retries, 6 in all, before the final
     * failure is shown.
     */
    int retryCount = 5;
    /**
     * Set true once the DFU service is started and false on completion or final failure. It
     * decides whether Back asks for confirmation and whether onResume starts a new check.
     */
    private final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    /**
     * Set on completion or final failure, so returning to the screen flashes the band no more.
     */
    private boolean updateEnded = false;

    /**
     * Holds the timers and battery read of the current resume; replaced in onResume and disposed
     * in onPause.
     */
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        Toolbar toolbar = findViewById(R.id.device_firmware_update_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Update Keen");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        updateProgressBar = findViewById(R.id.update_band_progress);
        progressStatus = findViewById(R.id.progress_bar_status);
        batteryWarning = findViewById(R.id.battery_status);
        // The battery warning and exit button stay hidden until a low reading, completion or final
        // failure reveals them.
        batteryWarning.setVisibility(View.INVISIBLE);

        exitComplete = findViewById(R.id.exit_update_complete);
        exitComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        exitComplete.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        if (intent != null) {
            // Left null when there is no intent; both the battery check and the update use this
            // address.
            deviceAddress = intent.getStringExtra("device_address");
        }
    }

    private void startDfu(String deviceAddress, String deviceName) {
        // Outcome views are hidden again at the start of each attempt, including retries.
        exitComplete.setVisibility(View.INVISIBLE);
        batteryWarning.setVisibility(View.INVISIBLE);
        DfuServiceInitiator starter =
                new DfuServiceInitiator(deviceAddress).setDeviceName(deviceName)
                        .setPacketsReceiptNotificationsEnabled(true);

        // The firmware package is a raw resource bundled in the app.
        starter.setZip(R.raw.v_0_14_25);

        // The controller is kept for abort(). updateInProgress turns true only after this start,
        // so cancelTransaction reaches abort() only once this is set, and a pause before the
        // service's first report starts no second update on resume.
        dfuServiceController = starter.start(this, DfuService.class);
        getUpdateInProgress().set(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the service's reports reach this screen
        // only while it is resumed.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        // Recreated on every resume because onPause disposes it, with what is added to it later.
        compositeDisposable = new CompositeDisposable();
        // Shows a busy bar until the service reports real progress or the low-battery branch stops
        // it.
        updateProgressBar.setIndeterminate(true);

        // When an update is already running or has ended, for example when returning mid-update,
        // no second battery check or update is started.
        if (!getUpdateInProgress().get() && !updateEnded) {
            Timber.d("Starting ");

            // The timer fires on the computation scheduler, so the connection attempt starts off
            // the main thread after 3 s. onPause cancels it, and the next resume starts it again.
            compositeDisposable.add(Single.timer(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(final Long tick) throws Exception {
                            getBatteryLevel();
                        }
                    }));
        }

    }

    private void getBatteryLevel() {
        Timber.d("Attempting to get connection for battery in DFU");

        // The callback receives null when no connection could be made; that case and a failed read
        // both go on to the update without a battery check.
        RxBluetoothHolder.getInstance(getApplicationContext()).getConnectionWithoutNotification(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection connection) {

                Timber.d("Attempting to get battery level");

                if (connection == null) {
                    Timber.d("No connection found for band to get battery level, attempting DFU");
                    timeAndStartDfu();
                    return;
                }

                // Results are observed on the main thread because the low-battery branch changes
                // views. onPause cancels the read and the wait after it.
                compositeDisposable.add(connection.readCharacteristic(Constants.BATTERY_LEVEL_UUID)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(final byte[] bytes) throws Exception {
                        Timber.d("Current battery response: " + Arrays.toString(bytes));
                        // The connection is released before either branch below, so it is gone
                        // before the update starts or the warning shows.
                        RxBluetoothHolder.getInstance(getApplicationContext()).disconnect(deviceAddress);

                        // Only the first byte is compared: 26 or more schedules the update 3 s
                        // later, 25 or less stops here. The byte is signed, so values above 127
                        // read as negative and take the low-battery branch.
                        if (bytes[0] > 25) {
                            compositeDisposable.add(Single.timer(3, TimeUnit.SECONDS)
                                    .subscribeOn(Schedulers.computation())
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(final Long tick) throws Exception {
                                            startDfu(deviceAddress, "Habit Aware");
                                        }
                                    }));
                        } else {
                            // Neither flag changes here, so leaving and returning to the screen
                            // runs the battery check again.
                            updateProgressBar.setIndeterminate(false);
                            exitComplete.setVisibility(View.VISIBLE);
                            batteryWarning.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        Timber.e(throwable, "Battery read failed.");
                        // A failed read does not block the update; it goes ahead as when no
                        // connection was found.
                        timeAndStartDfu();
                    }
                }));
            }
        });
    }

    /**
     * Shared by the no-connection, failed-read and retry paths: drops any link to the band, then
     * calls startDfu after 3 s. This timer is not added to compositeDisposable, so onPause does
     * not cancel it.
     */
    private void timeAndStartDfu() {
        RxBluetoothHolder.getInstance(getApplicationContext()).disconnect(deviceAddress);
        Single.timer(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(final Long tick) throws Exception {
                        startDfu(deviceAddress, "Habit Aware");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        Timber.d("Error with timer");
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Cancels the pending first timer, battery read and post-read wait.
        compositeDisposable.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through the same confirmation as Back.
                cancelTransaction();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never leaves the screen directly; cancelTransaction
        // decides.
        cancelTransaction();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelTransaction();
        }
        // Returns true for every key, marking each as handled, not only Back.
        return true;
    }

    private void cancelTransaction() {
        // Before startDfu or after the update has ended, leaving needs no confirmation.
        if (!getUpdateInProgress().get()) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to abort?")
                .setTitle("Abort Update");

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Aborts the running update, then leaves without waiting for the abort report.
                dfuServiceController.abort();
                DfuActivity.this.finish();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog dialog = builder.create();
        // Touches outside do not close the dialog; a button or Back is needed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Turns the DFU service's reports into progress bar, status text and retry actions while
     * registered.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Timber.d("onDeviceConnecting() called with: deviceAddress = [" + deviceAddress + "]");
            // Back asks for confirmation while the update runs.
            getUpdateInProgress().set(true);
            updateProgressBar.setIndeterminate(true);
            progressStatus.setText(R.string.connect_band);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Timber.d("onDfuProcessStarting() called with: deviceAddress = [" + deviceAddress + "]");
            updateProgressBar.setIndeterminate(true);
            progressStatus.setText(R.string.start_update);
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Timber.d("onDfuProcessStarted() called with: deviceAddress = [" + deviceAddress + "]");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Timber.d("onProgressChanged() called with: deviceAddress = [" + deviceAddress + "], percent = [" + percent + "], speed = [" + speed + "], avgSpeed = [" + avgSpeed + "], currentPart = [" + currentPart + "], partsTotal = [" + partsTotal + "]");
            // Percentages make the bar determinate: with currentPart 1, partsTotal 2 and percent
            // 40 the text reads Updating part 1 of 2 (40%), while a single part shows only the
            // uploading text.
            updateProgressBar.setIndeterminate(false);
            updateProgressBar.setProgress(percent);
            if (partsTotal > 1) {
                progressStatus.setText("Updating part " + currentPart + " of " + partsTotal + " (" + percent + "%)");
            } else {
                progressStatus.setText(R.string.dfu_status_uploading);
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Only the service's notification is cleared, 200 ms later; the flags stay as they
            // are, because the dialog's OK path finishes the activity right after abort().
            new Handler().postDelayed(new Runnable() {
                             @Override
                             public void run() {
                                 Timber.e("DFU Aborted for: " + deviceAddress);

                                 final NotificationManager mNotificationManager =
                                         (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                 mNotificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                             }
                         }, 200L);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Clearing the in-progress flag lets Back leave without a prompt, and updateEnded
            // keeps onResume from checking the battery again.
            getUpdateInProgress().set(false);
            updateEnded = true;
            progressStatus.setText(R.string.dfu_status_completed);
            exitComplete.setVisibility(View.VISIBLE);

            // The event is logged and the service's notification cleared 200 ms after the screen
            // updates.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Timber.d("DFU Completed for: " + deviceAddress);
                    Answers.getInstance().logCustom(new CustomEvent("DfuComplete"));

                    final NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200L);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {

            Timber.e("Error with DFU: Address: " + deviceAddress + " Error: " + error + " Error Type: "
                        + errorType + " Message: " + message);

            // With retryCount 1 the error retries and leaves 0; the next error takes the else
            // branch. Each retry waits 3 s in timeAndStartDfu and keeps updateInProgress true, so
            // Back still asks for confirmation.
            if (retryCount > 0) {
                Answers.getInstance().logCustom(new CustomEvent("DfuFailed"));
                retryCount--;
                timeAndStartDfu();
            } else {
                // Final failure makes the same flag changes as completion, so the screen shows the
                // error and offers exit, and a later resume starts nothing.
                getUpdateInProgress().set(false);
                updateEnded = true;
                progressStatus.setText(R.string.error_update_text);
                exitComplete.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Answers.getInstance().logCustom(new CustomEvent("DfuAllRetriesFailed"));
                        Timber.d("DFU retry failure for: " + deviceAddress);

                        final NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200L);
            }
        }
    };

    public AtomicBoolean getUpdateInProgress() {
        // Logs the flag on every access, so each check and set made through this getter is traced.
        Timber.d("Current value for updateInProgress: " + updateInProgress);
        return updateInProgress;
    }

}
