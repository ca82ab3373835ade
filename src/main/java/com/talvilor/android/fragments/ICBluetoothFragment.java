/*
 * Finds nearby bands over BLE and lists them for the user. On resume it either walks the saved
 * configured addresses or, after a location permission check, runs a six-second low-power scan.
 * That scan collects up to three strong advertisers of the band or update service, alongside bands
 * already connected. The addresses form a queue in devicesInProcess that processBands drains one
 * at a time: checkForBandData reads the band data characteristic for the head, then
 * getBandFirmwareVersion reads the firmware, adds a row to the adapter and advances the queue on
 * completion or error. Two disposable containers keep the scan and timer apart from the per-band
 * reads, so each can be stopped on its own; a Bluetooth-on broadcast, a pull to refresh or a band
 * deletion restarts the work.
 */
package com.talvilor.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.DeviceContainer;
import com.talvilor.android.TalviLorApplication;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.PullAreaHelper;
import com.talvilor.android.R;
import com.talvilor.android.adapters.DevicesFoundAdapter;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.events.FirmwareVersion;
import com.talvilor.android.helpers.FirmwareVersionHelper;
import com.talvilor.android.rx.IRxBluetoothHolder;
import com.talvilor.android.rx.RxBluetoothHolder;
import com.talvilor.android.views.DividerItemDecoration;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

public class ICBluetoothFragment extends Fragment
        implements FragmentUpdateListener,
        DevicesFoundAdapter.BluetoothDevicesFoundAdapterListener {
    /**
     * Request code used when permission is asked for without a rationale;
     * onRequestPermissionsResult does not check which code came back.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 2;
    /**
     * Request code used when the rationale dialog's OK button asks for permission.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 3;
    private static final int REQUEST_FOREGROUND_PERMISSION = 4;
    /**
     * Scan length in seconds before the timer stops the scan and starts the queue walk.
     */
    private static final long TIME_FOR_SCAN = 6;
    /**
     * Addresses accepted in the current search, seeded with connected bands; used both to skip
     * repeat scan results and to cap the count at three.
     */
    private final HashSet<String> devicesFound = new HashSet<>();
    /**
     * Queue of addresses still to read, with index 0 as the band being read; each path that
     * finishes a band removes index 0 before calling processBands.
     */
    private final ArrayList<String> devicesInProcess = new ArrayList<>();
    /**
     * Addresses seen advertising the update service without the main band service;
     * checkForBandData lists these without connecting.
     */
    private final ArrayList<String> devicesWithOnlyUpdate = new ArrayList<>();
    private DevicesFoundAdapter adapter;
    private String bandName;
    private RecyclerView bluetoothDevices;
    private TextView bluetoothDescription;
    private TextView bluetoothFindingBands;
    private SwipeRefreshLayout bandsRefresh;
    private Animation anim;
    /**
     * Holds the per-band characteristic reads, kept apart from compositeDisposable so ending the
     * scan doesn't cancel reads, while a new walk of the queue can cancel the old reads.
     */
    private final CompositeDisposable devicesCompositeSubscription = new CompositeDisposable();
    @Inject
    IRxBluetoothHolder rxBluetoothHolder;
    /**
     * Holds the scan and its timer; replaced with a fresh container on each search.
     */
    private CompositeDisposable compositeDisposable;
    private OnBluetoothFragmentListener onBluetoothFragmentListener;
    /**
     * Address set by setBandAboutToBeCalibrated; the next onResume navigates to that band's
     * details instead of reloading, then resets this to null.
     */
    private String movingToInitialCalibForBand = null;

    /**
     * Restarts the search when the adapter reports STATE_ON; other states and actions are ignored.
     * It is registered in onResume and unregistered in onPause, so it only fires while the
     * fragment is resumed.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch(state){
                        case BluetoothAdapter.STATE_OFF:
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            startBandSearch();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }
                    break;
            }
        }
    };

    public static ICBluetoothFragment newInstance() {
        return new ICBluetoothFragment();
    }

    /**
     * Resets the found sets and seeds them and the queue with already-connected bands, then runs a
     * scan and a TIME_FOR_SCAN timer together; when the timer fires the scan is disposed and
     * processBands walks the queue. Pull-to-refresh stays disabled until the walk ends or the scan
     * fails.
     */
    @SuppressLint("CheckResult")
    private void startBandSearch() {
        Timber.d("Starting band search");
        bandsRefresh.setEnabled(false);
        bandsRefresh.setRefreshing(false);
        bluetoothFindingBands.startAnimation(anim);
        bluetoothFindingBands.setText(R.string.finding_bands_nearby);
        bluetoothDescription.setText(R.string.ic_bluetooth_p1);

        // Connected bands count toward the three-band cap and are queued first, ahead of anything
        // the scan finds.
        devicesFound.clear();
        devicesWithOnlyUpdate.clear();
        devicesFound.addAll(rxBluetoothHolder.getConnectedDevices());

        // An earlier walk of the queue stops here, so its pending reads don't take this one's bands.
        devicesCompositeSubscription.clear();
        devicesInProcess.clear();
        devicesInProcess.addAll(rxBluetoothHolder.getConnectedDevices());
        Timber.d("Connected bands count: " + devicesFound.size());
        // The scan and the timer share this container, so clearing it stops both. An earlier
        // search's scan and timer are stopped first.
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        compositeDisposable = new CompositeDisposable();
        // All-matches callbacks deliver every advertisement, so the same device can arrive many
        // times; the devicesFound check below drops the repeats.
        compositeDisposable.add(
                rxBluetoothHolder.getRxBleClient().scanBleDevices(
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .build()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        scanResult -> {
                            Timber.d("Scan found device " + scanResult.getBleDevice().toString() + "with RSSI: " + scanResult.getRssi());
                            // Advertisements without service UUIDs are skipped; only devices
                            // advertising the band service or the update service go further.
                            List<ParcelUuid> serviceUUIDList = scanResult.getScanRecord().getServiceUuids();
                            if (serviceUUIDList != null) {
                                if (serviceUUIDList.contains(Constants.BLUETOOTH_SERVICE) || serviceUUIDList.contains(Constants.BLUETOOTH_DFU_SERVICE)) {
                                    Timber.d("Device: " + Arrays.toString(serviceUUIDList.toArray()));
                                    //check if this is a device with only update service available
                                    if (serviceUUIDList.contains(Constants.BLUETOOTH_DFU_SERVICE) && !serviceUUIDList.contains(Constants.BLUETOOTH_SERVICE)) {
                                        // Recorded even when the signal or cap check below rejects
                                        // the device.
                                        devicesWithOnlyUpdate.add(scanResult.getBleDevice().getMacAddress());
                                    }
                                    // Accepts a device only when its RSSI is above -85, fewer than
                                    // three addresses are held and it isn't already held. Example:
                                    // with two connected bands seeded, one scanned band at -70
                                    // fills the cap and a later one at -60 is ignored; a band at
                                    // -90 is rejected at any count.
                                    if ((scanResult.getRssi() > -85) && (devicesFound.size() < 3) && !devicesFound.contains(scanResult.getBleDevice().getMacAddress())) {
                                        devicesFound.add(scanResult.getBleDevice().getMacAddress());
                                        devicesInProcess.add(scanResult.getBleDevice().getMacAddress());
                                    }
                                }
                            }
                        },
                        throwable -> {
                            Timber.e(throwable, "Scan result failed");
                            // Only scan exceptions from the BLE library show the dialog and end
                            // the search; other errors are only logged. Clearing the container
                            // also cancels the timer, so processBands does not run for this
                            // search.
                            if (throwable instanceof BleScanException) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("Your location services appear to be disabled, please enable them")
                                        .setTitle("Location Services")
                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .create()
                                        .show();
                                bluetoothFindingBands.clearAnimation();
                                bandsRefresh.setEnabled(true);
                                compositeDisposable.clear();
                            }
                        }
                )
        );
        // Waits on the io scheduler and delivers on the main thread, where the lists and views are
        // touched.
        Single<Long> single = Single.timer(TIME_FOR_SCAN, TimeUnit.SECONDS, Schedulers.io());
        compositeDisposable.add(
                single.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                tick -> {
                                    Timber.d("Clearing scan subscription");
                                    // Disposes the scan and this timer before the walk begins, so
                                    // no new addresses join devicesInProcess while it is drained.
                                    compositeDisposable.clear();
                                    processBands();
                                },
                                throwable -> Timber.e(throwable, "Timer failed with: throwable = [" + throwable + "]")
                        )
        );
    }

    /**
     * Takes the head of the queue without removing it; the callbacks of checkForBandData and
     * getBandFirmwareVersion remove it and call back here, so bands are read one after another. An
     * empty queue ends the search and re-enables pull-to-refresh.
     */
    private void processBands() {
        Timber.d("Devices in process: " + devicesInProcess.size());
        if (!devicesInProcess.isEmpty()) {
            checkForBandData(devicesInProcess.get(0));
        } else {
            Timber.d("Finishing bands refresh.");
            bluetoothFindingBands.clearAnimation();
            bandsRefresh.setEnabled(true);
        }
    }

    /**
     * Reads the band data characteristic over a connection without notifications, derives the side
     * and name, records the band in the database when a side is known, then chains to the firmware
     * read. Update-only devices are listed at once with no connection. Each failure path drops the
     * head and continues, so one unreachable band doesn't stall the queue.
     */
    @SuppressLint("CheckResult")
    private void checkForBandData(final String macAddress) {
        Timber.d("checkForBandData() called with: macAddress = [" + macAddress + "]");
        if (devicesWithOnlyUpdate.contains(macAddress)) {
            Timber.d("Device with only update found");
            // Listed with an empty position, a fixed name and no firmware version.
            adapter.addDevice(getDeviceForAdapter(macAddress, "", "Keen", null));
            adapter.notifyDataSetChanged();
            if (!devicesInProcess.isEmpty()) {
                devicesInProcess.remove(0);
            }
            processBands();
            return;
        }
        rxBluetoothHolder.getConnectionWithoutNotification(macAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection connection) {
                if (connection != null) {
                    Timber.d("No Notification Connection Ready for device " + macAddress);
                    devicesCompositeSubscription.add(connection.readCharacteristic(Constants.BAND_DATA_CHAR)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe(characteristic -> {
                                        Timber.d("Current band data: " + Arrays.toString(characteristic));
                                        String bandPosition = null;
                                        // Byte 0 holds the side; a value matching neither constant
                                        // leaves bandPosition null, so the band can still be
                                        // listed but is not written to the database.
                                        if (characteristic[0] == Integer.parseInt(Constants.BAND_LEFT)) {
                                            bandPosition = "Left";
                                        } else if (characteristic[0] == Integer.parseInt(Constants.BAND_RIGHT)) {
                                            bandPosition = "Right";
                                        }
                                        // bandName is a field shared across bands, so it is reset
                                        // before each read to keep the previous band's name from
                                        // carrying over.
                                        bandName = null;
                                        // Bytes from index 8 on hold the name, e.g. a 14-byte
                                        // value yields a 6-byte name; it is used only if it is
                                        // valid UTF-8, otherwise it stays null.
                                        if (characteristic.length > 8) {
                                            byte[] deviceName = Arrays.copyOfRange(characteristic, 8, characteristic.length);
                                            if (PullAreaHelper.isValidUTF8(deviceName)) {
                                                try {
                                                    bandName = new String(deviceName, "UTF-8").trim();
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (bandPosition != null) {//if characteristic has a value then verify it in the band DB
                                            verifyBandInDatabase(macAddress, bandPosition, "");
                                        }
                                        // Called whether or not a side was found; the queue
                                        // advances only from the firmware read's callbacks.
                                        getBandFirmwareVersion(connection, macAddress, bandPosition, bandName);
                                    },
                                    throwable -> {
                                        Timber.e(throwable, "Error reading band data for " + macAddress + ": " + throwable);
                                        // Drops the holder's connection for this band before
                                        // moving on.
                                        rxBluetoothHolder.clearConnection(macAddress);
                                        if (!devicesInProcess.isEmpty()) {
                                            devicesInProcess.remove(0);
                                        }

                                        processBands();
                                    }));
                } else {
                    Timber.d("The connection to the band failed " + macAddress);
                    if (!devicesInProcess.isEmpty()) {
                        devicesInProcess.remove(0);
                    }
                    processBands();
                }
            }
        });
    }

    /**
     * Inserts a record only when none exists for the address, passing whether the address is in
     * the saved configured set.
     */
    private void verifyBandInDatabase(String macAddress, String position, String otaName) {
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(macAddress, position, otaName,
                PreferencesHelper.getInstance().checkIfStringInSet("configured_devices", macAddress));
    }

    /**
     * Turned into an Observable so a completion callback exists. The queue advances in that
     * callback, which runs after a successful read, or after a failed one. The read is held with
     * the band data reads, so a new search or refresh stops it.
     */
    private void getBandFirmwareVersion(RxBleConnection connection, String macAddress, String position, String bandName) {
        devicesCompositeSubscription.add(connection.readCharacteristic(Constants.DEVICE_FIRMWARE_VERSION_UUID)
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .subscribe(
                        firmwareVersionBytes -> {
                            // Decodes the bytes with the platform default charset before
                            // FirmwareVersionHelper parses them.
                            String firmwareVersionText = new String(firmwareVersionBytes);
                            Timber.d("Firmware Version: " + firmwareVersionText);
                            FirmwareVersion firmwareVersion = FirmwareVersionHelper.getFirmwareVersion(firmwareVersionText);
                            // The row is added only after a successful firmware read; a failed
                            // read skips the band in the list.
                            adapter.addDevice(getDeviceForAdapter(macAddress, position, bandName, firmwareVersion));
                            adapter.notifyDataSetChanged();
                            getBandLogActivity(macAddress);
                        },
                        throwable -> {
                            Timber.e(throwable, "Firmware version read failed");
                            if (!devicesInProcess.isEmpty()) {
                                devicesInProcess.remove(0);
                            }
                            processBands();
                        },
                        () -> {
                            Timber.d("Reading band data completed.");
                            if (!devicesInProcess.isEmpty()) {
                                devicesInProcess.remove(0);
                            }
                            processBands();
                        }
                ));
    }

    @SuppressLint("CheckResult")
    private void getBandLogActivity(String bandSerialNumber) {
        BandAppData bandAppData = BandAppDataHelper.INSTANCE.getBandForSerialNumber(bandSerialNumber);
        if ((bandAppData != null) && bandAppData.isAutoAsyncLogDataEnabled()) {
            rxBluetoothHolder.getConnection(bandSerialNumber, new RxBluetoothHolder.BleConnectionCallback() {
                @Override
                public void connectionReady(RxBleConnection connection) {
                    // Not added to any disposable container, so a new search or refresh does not
                    // cancel this write.
                    connection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getBandLogDataPayload())
                            .subscribe(
                                    bytes -> {
                                        Timber.d("write characteristic for band Log activity returns with: bytes = [" + Arrays.toString(bytes) + "]");
                                    },
                                    throwable -> Timber.e(throwable, "Error getting band log data.")
                            );
                }
            });
        }
    }

    /**
     * Injection runs first, so rxBluetoothHolder is set before onResume can start a search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((TalviLorApplication) getActivity().getApplication()).getRxBluetoothComponent().inject(this);
        final View v = inflater.inflate(R.layout.fragment_manage_bands, container, false);
        bluetoothDescription = v.findViewById(R.id.bluetooth_description);
        bandsRefresh = v.findViewById(R.id.bands_swipe_refresh_layout);
        bluetoothDevices = v.findViewById(R.id.bt_devices_found);
        bluetoothFindingBands = v.findViewById(R.id.add_band_p1);
        // Blinks the status label from transparent to opaque over 500 ms, reversing forever; each
        // search starts it and the end of the queue walk clears it.
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        bluetoothDevices.setLayoutManager(linearLayoutManager);
        bluetoothDevices.addItemDecoration(new DividerItemDecoration(getContext()));
        // Pull-to-refresh forgets all bands and searches again from scratch.
        bandsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearBandsFromHolder();
            }
        });

        return v;
    }

    /**
     * Forgets the configured-band set, cancels pending reads and disconnects each connected band,
     * then resets the list and starts a new search.
     */
    private void clearBandsFromHolder() {
        PreferencesHelper.getInstance().clearFromStringSet("configured_devices");
        devicesCompositeSubscription.clear();
        for (String macAddress : rxBluetoothHolder.getConnectedDevices()) {
            rxBluetoothHolder.disconnect(macAddress);
        }

        setupDeviceList();
        startBandSearch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBandSearch();
        } else {
            checkBluetoothPermission();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnBluetoothFragmentListener; otherwise attaching
            // throws with a message naming the activity.
            onBluetoothFragmentListener = (OnBluetoothFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnBluetoothFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onBluetoothFragmentListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, keeping the pair balanced.
        registerFilter();
        // A band chosen for calibration takes priority: the fragment navigates to it once and
        // clears the mark, skipping the reload.
        if (null != movingToInitialCalibForBand) {
            onBluetoothFragmentListener.moveToBandDetailsFragment(movingToInitialCalibForBand);
            movingToInitialCalibForBand = null;
        } else {
            checkForExistingBands();
        }
    }

    @Override
    public void onStop() {
        // Stops the scan and its timer when the fragment stops, so the timer cannot start
        // processBands afterwards.
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        super.onStop();
    }

    /**
     * Creates the adapter on first use with an empty list; later calls empty the adapter and the
     * found and update-only sets but leave the queue alone, which callers reset themselves.
     */
    private void setupDeviceList() {
        if (adapter != null) {
            adapter.clearDevices();
            adapter.notifyDataSetChanged();
            devicesFound.clear();
            devicesWithOnlyUpdate.clear();
        } else {
            adapter = new DevicesFoundAdapter(new ArrayList<DeviceContainer>() {
            },
                    onBluetoothFragmentListener, getContext(), ICBluetoothFragment.this);
        }
        bluetoothDevices.setAdapter(adapter);
    }

    private void registerFilter() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothStateReceiver, filter);
    }

    private void checkBluetoothPermission() {
        Timber.d("Checking bluetooth permission");
        // Both location permissions are checked; the search starts only when neither is denied.
        final String[] perm = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (ContextCompat.checkSelfPermission(getActivity(), perm[0]) != PackageManager.PERMISSION_DENIED &&
                ContextCompat.checkSelfPermission(getActivity(), perm[1]) != PackageManager.PERMISSION_DENIED) {
            startBandSearch();
        } else {
            boolean shouldCoarseShow = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm[0]);
            boolean shouldFineShow = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm[1]);
            // When the system says a rationale should be shown, the dialog explains first and
            // requests on OK; otherwise the request goes out at once. Both request codes get the
            // same handling in onRequestPermissionsResult.
            if (shouldCoarseShow || shouldFineShow) {
                new AlertDialog.Builder(getContext())
                        .setMessage("Location permission is required to search for bluetooth devices.")
                        .setTitle("Location Permission")
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(), perm, REQUEST_LOCATION_PERMISSION);
                            }
                        })
                        .show();
            } else {
                Timber.d("Requesting permission");
                ActivityCompat.requestPermissions(getActivity(), perm, REQUEST_BLUETOOTH_PERMISSION);
            }
        }
    }

    /**
     * Reloads from the saved configured addresses without scanning: they become the queue and are
     * read one by one. With none saved, it falls back to the permission check and a scan.
     */
    private void checkForExistingBands() {
        Timber.d("Checking for existing bands.");
        setupDeviceList();
        Set<String> configuredDevices = PreferencesHelper.getInstance().getStringSetInSharedPreferences("configured_devices");
        if (configuredDevices != null && configuredDevices.size() > 0) {
            // An earlier walk of the queue stops here, so its pending reads don't take these bands.
            devicesCompositeSubscription.clear();
            devicesInProcess.clear();
            devicesInProcess.addAll(configuredDevices);
            // Sets the same UI state as a search in progress, which processBands undoes when the
            // queue empties.
            bandsRefresh.setEnabled(false);
            bandsRefresh.setRefreshing(false);
            bluetoothFindingBands.startAnimation(anim);
            processBands();
        } else {
            Timber.d("No bands saved, starting search.");
            checkBluetoothPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void updateFragment() {
        // Before onResume's first setupDeviceList there is no adapter, so nothing is redrawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the list from the configured set after a band is removed from the database.
     */
    public void bandDeletedFromDatabase() {
        checkForExistingBands();
    }

    @Override
    public void setBandAboutToBeCalibrated(String macAddress) {
        movingToInitialCalibForBand = macAddress;
    }

    /**
     * Clears a pending calibration mark, so the next onResume reloads bands instead of navigating.
     */
    public void resetInitialCalibrationBand() {
        movingToInitialCalibForBand = null;
    }

    /**
     * Wraps the values for the adapter, with the fixed 0 and false filling the remaining
     * DeviceContainer fields.
     */
    private DeviceContainer getDeviceForAdapter(String macAddress, String position, String deviceName, FirmwareVersion firmwareVersion) {
        return new DeviceContainer(macAddress, position, deviceName, 0, false, firmwareVersion);
    }

    /**
     * Implemented by the host activity; the instance is passed to the adapter, and onResume uses
     * moveToBandDetailsFragment for a band awaiting calibration.
     */
    public interface OnBluetoothFragmentListener {
        void moveToSelectHandFragment(String storedMacAddress);

        void moveToBandDetailsFragment(String storedMacAddress);

        void moveToUpdateBand(String macAddress);
    }
}
