/*
 * Shows one band's battery level, side label and list of stored pull-area gestures, and forwards
 * add, manage, delete and details actions to the host activity. Each resume reads battery, serial,
 * firmware and band data over BLE in a fixed chain, then writes a gesture-info request whose
 * answers arrive as RxBus events. A slot event fills a queue of slot numbers. For the head slot
 * the fragment requests extra info, motion, gravity and configuration in turn, each request sent
 * when the previous event arrives. The configuration event builds one list row, drops the head
 * slot and moves on, and an empty queue enables the buttons. With the skip flag set, the slot
 * event instead opens the details page with the band's gesture count.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.PullAreaHelper;
import com.talvilor.android.R;
import com.talvilor.android.adapters.DevicePullAreaAdapter;
import com.talvilor.android.database.dao.PullAreaChoiceDetails;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.events.BatteryLevelEvent;
import com.talvilor.android.events.GestureConfiguration;
import com.talvilor.android.events.GestureExtraInfo;
import com.talvilor.android.events.GestureGravity;
import com.talvilor.android.events.GestureMotion;
import com.talvilor.android.events.GestureSlotsAvailableEvent;
import com.talvilor.android.helpers.DeviceItemTouchHelperCallback;
import com.talvilor.android.rx.RxBluetoothHolder;
import com.talvilor.android.rx.RxBus;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import timber.log.Timber;

/**
 * Implements the adapter listener so row actions (manage, delete) come back here and are forwarded
 * to the host together with this band's address.
 */
public class DeviceFragment extends Fragment implements DevicePullAreaAdapter.OnDevicePullAreaAdapterListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; callers use it without a null check,
     * so they assume the fragment is attached.
     */
    private OnDeviceFragmentListener mListener;
    /**
     * Replaced on every onResume and disposed in onPause; it holds the bus subscription and the
     * chained reads.
     */
    private CompositeDisposable compositeDisposable;
    private TextView bandSideLabel;
    private String deviceAddress;
    /**
     * Starts empty, so the details page and the label show empty text until the serial read
     * succeeds.
     */
    private String serialNumber = "";
    /**
     * Taken from the arguments, then overwritten with Left or Right by the band data read; passed
     * on to the pull-area calibration screen.
     */
    private String side;

    private static final String SIDE = "side";
    private static final String ADDRESS = "address";
    private static final String SHOULD_SKIP_TO_DEVICE_DETAILS = "shouldSkipToDeviceDetails";

    /**
     * Boxed Boolean read from the arguments; set to false after the details page has been opened
     * once, so later slot events fill the list instead.
     */
    private Boolean shouldSkipToDeviceDetails;

    private ImageView batteryLevel;
    private TextView batteryText;
    private DevicePullAreaAdapter devicePullAreaAdapter;
    private ItemTouchHelper touchHelper;
    private RecyclerView pullAreaRecyclerView;
    private final List<PullAreaChoiceDetails> pullAreaChoiceDetailsList = new ArrayList<>();
    /**
     * Which text the side label shows, one of the three constants below; it is 0 until
     * setBandSideLabel first runs, and setNewBandLabelText ignores taps in that state.
     */
    private int visibleBandLabel;
    /**
     * The label cycles side, then serial, then firmware, then back to side, one step per tap.
     */
    private final int BAND_SIDE_TEXT = 1;
    private final int BAND_FIRMWARE_TEXT = 2;
    private final int BAND_SERIAL_TEXT = 3;
    /**
     * Partial results for the slot at the head of filledSlots, kept until that slot's
     * GestureConfiguration event arrives and the parts are combined into one row.
     */
    private GestureMotion currentGestureMotion;
    private GestureExtraInfo currentGestureExtraInfo;
    private GestureGravity currentGestureGravity;
    private Button addPullArea;
    /**
     * Becomes false once the band reports four filled slots; gates the add button after the list
     * is built.
     */
    private boolean canAddMoreAreas = true;
    private Button bandDetails;
    private String firmwareVersion = "";
    /**
     * Slot number to per-slot value from the latest non-empty slot event; the value decides
     * isMSP432Band.
     */
    private HashMap<Integer, Integer> filledSlotMap;
    /**
     * Queue of slot numbers whose details are not fetched yet; index 0 is the slot being
     * assembled, and every per-slot request below writes for that slot.
     */
    private ArrayList<Integer> filledSlots;
    /**
     * Decoded from band data bytes after index 8; stays empty if the band sends none or they are
     * not valid UTF-8.
     */
    private String bandName = "";

    public DeviceFragment() {

    }

    /**
     * Packs the arguments into a Bundle so they survive re-creation of the fragment; onCreate
     * reads them back, and the Boolean is stored as a primitive boolean.
     */
    public static DeviceFragment newInstance(String deviceAddress, String side, Boolean shouldSkipToDeviceDetails) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();

        args.putString(SIDE, side);
        args.putString(ADDRESS, deviceAddress);
        args.putBoolean(SHOULD_SKIP_TO_DEVICE_DETAILS, shouldSkipToDeviceDetails);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, side, address and the skip flag all stay null.
        Bundle args = getArguments();
        if (args != null) {
            side = args.getString(SIDE);
            deviceAddress = args.getString(ADDRESS);
            shouldSkipToDeviceDetails = args.getBoolean(SHOULD_SKIP_TO_DEVICE_DETAILS);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In skip mode a second serial read starts here besides the chain onResume starts; its
        // success also runs firmware and band data, where the still-set flag sends the
        // gesture-info request.
        if (shouldSkipToDeviceDetails) {
            RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
            instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
                @Override
                public void connectionReady(RxBleConnection rxBleConnection) {
                    compositeDisposable.add(rxBleConnection.readCharacteristic(Constants.DEVICE_SERIAL_UUID)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<byte[]>() {
                                @Override
                                public void accept(byte[] bytes) {
                                    // Decodes the raw characteristic bytes with the platform
                                    // default charset; unlike the band name, no trimming is done.
                                    serialNumber = new String(bytes);
                                    Timber.d("Band Serial number: " + serialNumber);
                                    // The firmware read continues only from the helper's
                                    // completion callback, after the serial has been stored for
                                    // this address; returning null satisfies the Kotlin Unit
                                    // return type from Java.
                                    BandAppDataHelper.INSTANCE.addBandSerial(deviceAddress, serialNumber, new Function0<Unit>() {
                                        @Override
                                        public Unit invoke() {
                                            getFirmwareVersion();
                                            return null;
                                        }
                                    });
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    Timber.e(throwable, "get serial number failed");
                                }
                            }));
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume() called");
        // Needs pullAreaRecyclerView, so this depends on onCreateView having run before this
        // resume.
        setupPullAreaAdapter();
        // Adding stays disabled until the gesture list has been rebuilt and the slot count is
        // known.
        addPullArea.setEnabled(false);
        // The list is emptied and redrawn so rows from an earlier resume do not linger while the
        // band is queried again.
        pullAreaChoiceDetailsList.clear();
        if (devicePullAreaAdapter != null) {
            devicePullAreaAdapter.notifyDataSetChanged();
        }

        // A new container is made on each resume, and onPause disposes the previous one, with what
        // is added to it later. Bus events posted while paused are never seen by this fragment.
        compositeDisposable = new CompositeDisposable();
        // Every bus event reaches this consumer; the instanceof checks pick the ones this fragment
        // handles and ignore the rest.
        compositeDisposable
                .add(RxBus.getInstance()
                        .toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object busEvent) throws Exception {
                                if (busEvent instanceof GestureSlotsAvailableEvent) {
                                    Timber.d("GestureSlotAvailableEvent from bus");
                                    GestureSlotsAvailableEvent gestureSlotsAvailableEvent = (GestureSlotsAvailableEvent) busEvent;
                                    // The details page opens once the band has told how many
                                    // gestures it holds.
                                    if (shouldSkipToDeviceDetails) {
                                        shouldSkipToDeviceDetails = false;
                                        // Passes the band's filled slot count as the gesture
                                        // count; returning here leaves the list empty and sends no
                                        // per-slot requests.
                                        mListener.loadBandDetailsPage(serialNumber, bandName, deviceAddress, firmwareVersion, gestureSlotsAvailableEvent.getFilledSlots().size());
                                        return;
                                    }
                                    // Each slot event rebuilds the list from scratch, dropping
                                    // rows added by an earlier pass.
                                    pullAreaChoiceDetailsList.clear();
                                    if (gestureSlotsAvailableEvent.getFilledSlots().size() > 0) {
                                        filledSlotMap = gestureSlotsAvailableEvent.getFilledSlots();
                                        // Four slots is the cap: with 3 filled slots adding stays
                                        // possible, with 4 it does not.
                                        canAddMoreAreas = filledSlotMap.size() < 4;
                                        // Copies the keys into a list so slots can be taken off
                                        // the front one by one; the order is the map's key
                                        // iteration order.
                                        filledSlots = new ArrayList<>(gestureSlotsAvailableEvent.getFilledSlots().keySet());
                                        getAndPopulateGestureInfo();

                                    } else {
                                        // With no stored gestures both buttons open at once; the
                                        // add button is enabled here without checking
                                        // canAddMoreAreas.
                                        bandDetails.setEnabled(true);
                                        addPullArea.setEnabled(true);
                                        Timber.e("No slots available!");
                                    }
                                } else if (busEvent instanceof GestureExtraInfo) {
                                    Timber.d("GestureExtraInfoEvent from bus");
                                    // Each event stores its part and sends the request for the
                                    // next part, so the four requests for one slot run strictly in
                                    // order: extra info, motion, gravity, configuration.
                                    currentGestureExtraInfo = (GestureExtraInfo) busEvent;
                                    getGestureMotionData();
                                } else if (busEvent instanceof GestureMotion) {
                                    Timber.d("GestureMotion Event from bus");
                                    currentGestureMotion = (GestureMotion) busEvent;
                                    getGestureGravityData();
                                } else if (busEvent instanceof GestureGravity) {
                                    Timber.d("Gesture Gravity Event from bus");
                                    currentGestureGravity = (GestureGravity) busEvent;
                                    getGestureConfigurationData();
                                } else if (busEvent instanceof GestureConfiguration) {
                                    Timber.d("Gesture Configuration from bus");
                                    GestureConfiguration gestureConfiguration = (GestureConfiguration) busEvent;

                                    // True when the map's value for the head slot equals 2; the
                                    // same head slot is stored as the row's last argument.
                                    boolean isMSP432Band = filledSlotMap.get(filledSlots.get(0)) == 2;
                                    // Combines the three stored parts with this event's
                                    // configuration into one row for the head slot; the first
                                    // argument is 0 and the boolean after the configuration is
                                    // true for every row built here.
                                    PullAreaChoiceDetails pullAreaChoiceDetails = new PullAreaChoiceDetails(
                                            0,
                                            currentGestureExtraInfo.getGesturePullAreaId(),
                                            currentGestureExtraInfo.getGestureNickname(),
                                            deviceAddress,
                                            currentGestureMotion.getMotion(),
                                            currentGestureGravity.getGravity(),
                                            gestureConfiguration.getGestureConfig(),
                                            true,
                                            isMSP432Band,
                                            filledSlots.get(0));

                                    pullAreaChoiceDetailsList.add(pullAreaChoiceDetails);
                                    devicePullAreaAdapter.notifyDataSetChanged();

                                    // remove(0) on a List<Integer> picks the int-index overload,
                                    // so it drops the head element rather than a slot numbered 0;
                                    // the next element becomes the slot to query.
                                    filledSlots.remove(0);

                                    // try to get next gesture's info.
                                    getAndPopulateGestureInfo();
                                } else if (busEvent instanceof BatteryLevelEvent) {
                                    BatteryLevelEvent batteryLevelEvent = (BatteryLevelEvent) busEvent;
                                    // Battery events for other bands are ignored; the null check
                                    // also keeps a fragment without an address from matching any
                                    // event.
                                    if (deviceAddress != null && deviceAddress.equals(batteryLevelEvent.getDeviceAddress())) {
                                        Timber.d("onBatteryUpdate: Updating battery level for device " + deviceAddress + " to: " + batteryLevelEvent.getBatteryLevel());
                                        // The image level is set straight from the reported level,
                                        // and the text is that number followed by the percent sign
                                        // string.
                                        batteryLevel.setImageLevel(batteryLevelEvent.getBatteryLevel());
                                        batteryText.setText(batteryLevelEvent.getBatteryLevel() + getString(R.string.percent_sign));
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Timber.e(throwable, "Error getting message: ");
                            }
                        }));

        // Starts the read chain: battery, then serial, firmware and band data. Each step starts
        // from the previous step's success callback, so a failure at any step logs and stops the
        // chain, and the gesture list is never requested. The reads are held in
        // compositeDisposable, so onPause stops the chain and the next resume starts it again.
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        // Each step of the chain asks the holder for the connection again rather than keeping the
        // RxBleConnection passed here.
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                compositeDisposable.add(rxBleConnection.readCharacteristic(Constants.BATTERY_LEVEL_UUID)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("Current battery response: " + Arrays.toString(bytes));
                                // Only the first byte of the response is used, both for the image
                                // level and for the text.
                                batteryLevel.setImageLevel(bytes[0]);
                                batteryText.setText(bytes[0] + getString(R.string.percent_sign));
                                // The serial read starts only after the battery value has been
                                // shown.
                                getSerialNumber();//chain
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "Battery read failed.");
                            }
                        }));
            }
        });

    }

    /**
     * Sends the configuration request for the head slot after the gravity event. The write result
     * is only logged; the data for the row comes from the GestureConfiguration bus event, and this
     * subscription is not held in compositeDisposable.
     */
    private void getGestureConfigurationData() {
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                rxBleConnection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureConfigurationPayload(filledSlots.get(0)))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("gesture configuration data returns with: bytes = [" + Arrays.toString(bytes) + "]");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e("Error getting gesture configuration data.");
                            }
                        });
            }
        });
    }

    /**
     * Second step of the chain: reads the serial, stores it through BandAppDataHelper for this
     * address, and moves on to the firmware read from the helper's callback, the same way as the
     * skip-mode read in onStart.
     */
    private void getSerialNumber() {
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                compositeDisposable.add(rxBleConnection.readCharacteristic(Constants.DEVICE_SERIAL_UUID)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                serialNumber = new String(bytes);
                                Timber.d("Band Serial number: " + serialNumber);
                                BandAppDataHelper.INSTANCE.addBandSerial(deviceAddress, serialNumber, new Function0<Unit>() {
                                    @Override
                                    public Unit invoke() {
                                        getFirmwareVersion();
                                        return null;
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "get serial number failed");
                            }
                        }));
            }
        });
    }

    /**
     * Third step: stores the firmware text, which the side label shows in its third state and the
     * details page receives, then reads band data.
     */
    private void getFirmwareVersion() {
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                compositeDisposable.add(rxBleConnection.readCharacteristic(Constants.DEVICE_FIRMWARE_VERSION_UUID)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                firmwareVersion = new String(bytes);
                                Timber.d("Firmware Version: " + firmwareVersion);
                                getBandData();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "Get firmware version failed");
                            }
                        }));
            }
        });
    }

    /**
     * Last read step: sets side from the first byte and the band name from the bytes after index
     * 8, then requests the gesture list, updating the label first outside skip mode.
     */
    private void getBandData() {
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                compositeDisposable.add(rxBleConnection.readCharacteristic(Constants.BAND_DATA_CHAR)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("Current band data: " + Arrays.toString(bytes));
                                // The constants are decimal strings parsed on each call; a first
                                // byte matching neither leaves side as it was, so the argument
                                // value or an earlier read stays.
                                if (bytes[0] == Integer.parseInt(Constants.BAND_LEFT)) {
                                    side = "Left";
                                } else if (bytes[0] == Integer.parseInt(Constants.BAND_RIGHT)) {
                                    side = "Right";
                                }

                                // Bytes from index 8 on are taken as the name; for a 12-byte
                                // response that is indexes 8 to 11, four bytes. A response of 8
                                // bytes or fewer leaves bandName unchanged.
                                if (bytes.length > 8) {
                                    byte[] bandNameInBytes = Arrays.copyOfRange(bytes, 8, bytes.length);
                                    if (PullAreaHelper.isValidUTF8(bandNameInBytes)) {
                                        try {
                                            // trim() removes leading and trailing characters up to
                                            // U+0020, which covers NUL padding as well as spaces.
                                            bandName = new String(bandNameInBytes, "UTF-8").trim();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // While the flag is set, the band is asked for its gestures and the
                                // slot answer opens the details page with their count, clearing
                                // the flag. Later reads take the normal label-and-list path.
                                if (shouldSkipToDeviceDetails) {
                                    getPullAreaChoiceDetails();
                                } else {
                                    setBandSideLabel();
                                    // Outside skip mode the gesture request is sent only once the
                                    // list view exists.
                                    if (pullAreaRecyclerView != null) {
                                        getPullAreaChoiceDetails();
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "Error reading band data: ");
                            }
                        }));
            }
        });
    }

    /**
     * Sends the motion request for the head slot after the extra info event; the motion arrives as
     * a GestureMotion bus event, which then triggers the gravity request. The write result is only
     * logged.
     */
    private void getGestureMotionData() {
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                rxBleConnection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureMotionPayload(filledSlots.get(0)))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("gesture motion data returns with: bytes = [" + Arrays.toString(bytes) + "]");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e("Error getting gesture motion data.");
                            }
                        });
            }
        });
    }

    /**
     * Sends the gravity request for the head slot after the motion event; the gravity arrives as a
     * GestureGravity bus event, which then triggers the configuration request. The write result is
     * only logged.
     */
    private void getGestureGravityData() {
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                rxBleConnection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureGravityPayload(filledSlots.get(0)))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("gesture gravity data returns with: bytes = [" + Arrays.toString(bytes) + "]");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e("Error getting gesture gravity data.");
                            }
                        });
            }
        });
    }

    @Override
    public void onPause() {
        // The bus subscription and the battery, serial, firmware and band data reads are held in
        // this container. The other BLE reads and writes started by this fragment are not.
        compositeDisposable.dispose();
        super.onPause();
    }

    /**
     * Drives the per-slot loop: while slots remain, it sends the extra info request that opens the
     * head slot's four-step exchange; when the queue is empty the list is complete and the buttons
     * are opened.
     */
    private void getAndPopulateGestureInfo() {
        if (filledSlots.size() > 0) {
            RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
            instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
                @Override
                public void connectionReady(RxBleConnection rxBleConnection) {
                    // The head stays the same until the GestureConfiguration event removes it, so
                    // all four requests of one pass target the same slot.
                    rxBleConnection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureExtraInfoPayload(filledSlots.get(0)))
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<byte[]>() {
                                @Override
                                public void accept(byte[] bytes) {
                                    Timber.d("extra gesture info returns with: bytes = [" + Arrays.toString(bytes) + "]");
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    Timber.e("Error getting extra gesture info.");
                                }
                            });
                }
            });
        } else {
            // Details open once every slot has been read; add opens only while the band is below
            // the four-slot cap.
            bandDetails.setEnabled(true);
            if (canAddMoreAreas) {
                addPullArea.setEnabled(true);
            }
            // until the first detection has been shown, open the last listed gesture
            if (pullAreaChoiceDetailsList.size() >= 1 && !PreferencesHelper.getInstance().getBooleanInSharedPreferences("first_detection_shown")) {
                // The preference flag is only read here; with it unset and at least one row, the
                // last row is handed to manageGesture, which disables the details button again.
                manageGesture(pullAreaChoiceDetailsList.get(pullAreaChoiceDetailsList.size() - 1));
            }
        }
    }

    /**
     * Creates the adapter and swipe helper once per fragment instance and reattaches them to the
     * current view on each resume; the adapter shares pullAreaChoiceDetailsList, so list changes
     * show after notifyDataSetChanged.
     */
    private void setupPullAreaAdapter() {
        if (devicePullAreaAdapter == null) {
            devicePullAreaAdapter = new DevicePullAreaAdapter(getContext(), pullAreaChoiceDetailsList, this);
        }
        pullAreaRecyclerView.setAdapter(devicePullAreaAdapter);

        // One swipe helper serves every resume; attaching it again to the same list does nothing.
        if (touchHelper == null) {
            ItemTouchHelper.Callback callback =
                    new DeviceItemTouchHelperCallback(getActivity(), devicePullAreaAdapter);
            touchHelper = new ItemTouchHelper(callback);
        }
        touchHelper.attachToRecyclerView(pullAreaRecyclerView);
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        addPullArea = view.findViewById(R.id.ic_area_selection_next_button);
        addPullArea.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.main_button_text_color));
        bandSideLabel = view.findViewById(R.id.band_side);
        bandSideLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewBandLabelText();
            }
        });
        batteryLevel = view.findViewById(R.id.battery_image);
        batteryText = view.findViewById(R.id.battery_percentage);
        pullAreaRecyclerView = view.findViewById(R.id.device_menu_pull_area_rv);

        // The host is asked to connect when the view is built, before onResume starts reading.
        mListener.connectBand(deviceAddress);
        // Both buttons start disabled; the slot handling and getAndPopulateGestureInfo enable them
        // once the gesture list is known.
        addPullArea.setEnabled(false);
        addPullArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current side, which the band data read may have changed from the
                // argument.
                mListener.loadPullAreaCalibration(deviceAddress, side);
            }
        });

        bandDetails = view.findViewById(R.id.device_details);
        bandDetails.setEnabled(false);
        bandDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count passed is the number of rows listed now, unlike the skip path, which
                // passes the band's filled slot count.
                mListener.loadBandDetailsPage(serialNumber, bandName, deviceAddress, firmwareVersion, pullAreaChoiceDetailsList.size());
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        pullAreaRecyclerView.setLayoutManager(linearLayoutManager);
        return view;
    }

    /**
     * Advances the label one step per tap: side to serial, serial to firmware, firmware back to
     * side through setBandSideLabel; with visibleBandLabel still 0 a tap does nothing.
     */
    private void setNewBandLabelText() {
        switch (visibleBandLabel) {
            case BAND_FIRMWARE_TEXT:
                setBandSideLabel();
                break;
            case BAND_SERIAL_TEXT:
                bandSideLabel.setText(firmwareVersion);
                visibleBandLabel = BAND_FIRMWARE_TEXT;
                break;
            case BAND_SIDE_TEXT:
                bandSideLabel.setText(serialNumber);
                visibleBandLabel = BAND_SERIAL_TEXT;
                break;
            default:
        }
    }

    /**
     * Writes the gesture-info request that makes the band report its filled slots; the answer
     * arrives as a GestureSlotsAvailableEvent on the bus. The write is neither held in
     * compositeDisposable nor moved to the main thread.
     */
    private void getPullAreaChoiceDetails() {
        Timber.d("getPullAreaChoiceDetails() called");
        RxBluetoothHolder instance = RxBluetoothHolder.getInstance(getActivity().getApplicationContext());
        instance.getConnection(deviceAddress, new RxBluetoothHolder.BleConnectionCallback() {
            @Override
            public void connectionReady(RxBleConnection rxBleConnection) {
                Timber.d("connectionReady() called with: connection = [" + rxBleConnection + "]");
                rxBleConnection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGestureInfoPayload())
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Timber.d("gesture info returns with: bytes = [" + Arrays.toString(bytes) + "]");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e("Error getting gesture info.");
                            }
                        });
            }
        });
    }

    /**
     * Without a name the label reads the side text, a space and the band string; with a name such
     * as Alpha it reads the side text followed by (Alpha) with no space. Either way the tap cycle
     * restarts at the side state.
     */
    private void setBandSideLabel() {
        if (bandName == null || bandName.isEmpty()) {
            bandSideLabel.setText(getBandSideText() + " " + getString(R.string.band));
        } else {
            bandSideLabel.setText(getBandSideText() + "(" + bandName + ")");
        }
        visibleBandLabel = BAND_SIDE_TEXT;
    }

    /**
     * Only the exact string Right picks the right band text; Left, null or any other value gives
     * the left text.
     */
    private String getBandSideText() {
        if (Objects.equals(side, "Right")) {
            return getString(R.string.right_band);
        } else {
            return getString(R.string.left_band);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other context fails at once with a
        // RuntimeException.
        if (context instanceof OnDeviceFragmentListener) {
            mListener = (OnDeviceFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void manageGesture(PullAreaChoiceDetails pullAreaChoiceDetails) {
        // Details stay disabled while a gesture is managed; they are enabled again only when a
        // later slot event's rebuild finishes.
        bandDetails.setEnabled(false);
        mListener.manageGesture(deviceAddress, pullAreaChoiceDetails);
    }

    @Override
    public void deleteGesture(PullAreaChoiceDetails pullAreaChoiceDetails) {
        mListener.deleteGesture(deviceAddress, pullAreaChoiceDetails);
        // Deleting a gesture frees a slot, so an add button blocked by the cap is reopened at
        // once; this method does not remove the row from the list.
        if (!canAddMoreAreas) {
            canAddMoreAreas = true;
            addPullArea.setEnabled(true);
        }
    }

    /**
     * Callbacks the host activity provides; every call carries this fragment's device address.
     */
    public interface OnDeviceFragmentListener {
        void loadPullAreaCalibration(String address, String side);

        void connectBand(String address);

        void manageGesture(String address, PullAreaChoiceDetails pullAreaChoiceDetails);

        void deleteGesture(String address, PullAreaChoiceDetails pullAreaChoiceDetails);

        /**
         * pullAreaChoiceCount is either the listed row count or, in skip mode, the band's filled
         * slot count.
         */
        void loadBandDetailsPage(String serialNumber, String bandName, String address, String firmwareVersion, int pullAreaChoiceCount);
    }
}
