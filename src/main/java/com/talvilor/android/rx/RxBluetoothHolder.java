package com.talvilor.android.rx;

import android.annotation.SuppressLint;
import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.talvilor.android.Constants;
import com.talvilor.android.events.BatteryLevelEvent;
import com.talvilor.android.events.GestureConfiguration;
import com.talvilor.android.events.GestureEvent;
import com.talvilor.android.events.GestureExtraInfo;
import com.talvilor.android.events.GestureGravity;
import com.talvilor.android.events.GestureLogEvent;
import com.talvilor.android.events.GestureMotion;
import com.talvilor.android.events.GestureSlotsAvailableEvent;
import com.talvilor.android.events.SnoozeDuration;
import com.talvilor.android.events.VibrationIntensity;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import timber.log.Timber;

/**
 * Keeps one RxAndroidBle connection per band for the whole app and hands it to every caller, as
 * RxAndroidBle refuses a second establishConnection to a device. Callers that ask while the
 * connection is being set up get it when it is ready. Callbacks and RxBus events come on the main
 * thread. A connection that fails or drops is forgotten, so the next call connects again.
 */
public class RxBluetoothHolder implements IRxBluetoothHolder {

    public interface BleConnectionCallback {
        void connectionReady(RxBleConnection connection);
    }

    private static final Object NOTIFICATIONS_READY = new Object();

    private static RxBluetoothHolder instance;

    private final Context context;
    private RxBleClient rxBleClient;
    private final Map<String, Observable<RxBleConnection>> connections = new HashMap<>();
    /**
     * The same connections once the band's notifications are subscribed and sent on RxBus.
     */
    private final Map<String, Observable<RxBleConnection>> notifyingConnections = new HashMap<>();
    /**
     * Disposing one ends the band's connection and its notifications.
     */
    private final Map<String, CompositeDisposable> connectionDisposables = new HashMap<>();
    private final Set<String> connectedDevices = new LinkedHashSet<>();

    private RxBluetoothHolder(Context context) {
        this.context = context;
    }

    public static synchronized RxBluetoothHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RxBluetoothHolder(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public synchronized RxBleClient getRxBleClient() {
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context);
        }
        return rxBleClient;
    }

    /**
     * Hands the connection once the band's detection, command and battery notifications are
     * subscribed, so a command written in the callback has its answer sent on RxBus.
     */
    @SuppressLint("CheckResult")
    @Override
    public void getConnection(final String macAddress, final BleConnectionCallback callback) {
        notifyingConnection(macAddress)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callback::connectionReady,
                        throwable -> Timber.e(throwable, "Connection to " + macAddress + " failed"));
    }

    /**
     * Hands null when connecting fails.
     */
    @SuppressLint("CheckResult")
    @Override
    public void getConnectionWithoutNotification(final String macAddress, final BleConnectionCallback callback) {
        connection(macAddress)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callback::connectionReady,
                        throwable -> {
                            Timber.e(throwable, "Connection to " + macAddress + " failed");
                            callback.connectionReady(null);
                        });
    }

    @Override
    public synchronized void disconnect(String macAddress) {
        CompositeDisposable disposable = connectionDisposables.get(macAddress);
        clearConnection(macAddress);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public synchronized void clearConnection(String macAddress) {
        connections.remove(macAddress);
        notifyingConnections.remove(macAddress);
        connectionDisposables.remove(macAddress);
        connectedDevices.remove(macAddress);
    }

    @Override
    public synchronized List<String> getConnectedDevices() {
        return new ArrayList<>(connectedDevices);
    }

    private synchronized Observable<RxBleConnection> connection(final String macAddress) {
        Observable<RxBleConnection> connection = connections.get(macAddress);
        if (connection == null) {
            final CompositeDisposable disposable = new CompositeDisposable();
            connection = getRxBleClient().getBleDevice(macAddress)
                    .establishConnection(false)
                    .doOnNext(rxBleConnection -> connected(macAddress, disposable))
                    .doOnError(throwable -> forget(macAddress, disposable))
                    .replay(1)
                    .autoConnect(1, disposable::add);
            connections.put(macAddress, connection);
            connectionDisposables.put(macAddress, disposable);
        }
        return connection;
    }

    private synchronized Observable<RxBleConnection> notifyingConnection(final String macAddress) {
        Observable<RxBleConnection> notifying = notifyingConnections.get(macAddress);
        if (notifying == null) {
            Observable<RxBleConnection> connection = connection(macAddress);
            notifying = connection
                    .flatMap(rxBleConnection -> Observable.zip(
                            rxBleConnection.setupNotification(Constants.DETECTION_CHAR),
                            rxBleConnection.setupNotification(Constants.COMMAND_CHAR),
                            rxBleConnection.setupNotification(Constants.BATTERY_LEVEL_UUID),
                            (detection, command, battery) -> Observable.merge(
                                    detection.map(bytes -> (Object) new GestureEvent(macAddress, bytes[0])),
                                    command.flatMapMaybe(bytes -> Maybe.fromCallable(() -> commandAnswerEvent(macAddress, bytes))),
                                    battery.map(bytes -> (Object) new BatteryLevelEvent(macAddress, bytes[0]))))
                            // setupNotification emits before anyone subscribes: the marker comes
                            // after the three streams are subscribed.
                            .flatMap(events -> events.mergeWith(Observable.just(NOTIFICATIONS_READY)))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(event -> {
                                if (event != NOTIFICATIONS_READY) {
                                    RxBus.getInstance().send(event);
                                }
                            })
                            .filter(event -> event == NOTIFICATIONS_READY)
                            .map(event -> rxBleConnection))
                    .replay(1)
                    .autoConnect(1, connectionDisposables.get(macAddress)::add);
            notifyingConnections.put(macAddress, notifying);
        }
        return notifying;
    }

    private synchronized void connected(String macAddress, CompositeDisposable disposable) {
        if (connectionDisposables.get(macAddress) == disposable) {
            connectedDevices.add(macAddress);
        }
    }

    /**
     * Only the connection that failed: a newer one to the same band stays.
     */
    private synchronized void forget(String macAddress, CompositeDisposable disposable) {
        if (connectionDisposables.get(macAddress) == disposable) {
            clearConnection(macAddress);
        }
    }

    /**
     * A notification on the command characteristic answers the command in its first byte; see
     * BluetoothPayloads. Numbers are big-endian. Null for the commands that have no event.
     */
    private static Object commandAnswerEvent(String macAddress, byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        switch (bytes[0]) {
            case 8: {
                // The state of slots 1 to 4: 0 free, 1 trained and off, 2 trained and on
                ArrayList<Integer> gestureSlots = new ArrayList<>();
                HashMap<Integer, Integer> filledSlots = new HashMap<>();
                for (int slot = 1; slot < bytes.length; slot++) {
                    if (bytes[slot] == 0) {
                        gestureSlots.add(slot);
                    } else {
                        filledSlots.put(slot, (int) bytes[slot]);
                    }
                }
                return new GestureSlotsAvailableEvent(gestureSlots, filledSlots);
            }
            case 15:
                return new GestureConfiguration(bytes[1], bytes[2] & 0xff);
            case 16:
                // Byte 2 tells gravity (0) from motion (1)
                if (bytes[2] == 0) {
                    return new GestureGravity(bytes[1], buffer.getInt(3));
                }
                return new GestureMotion(bytes[1], buffer.getInt(3));
            case 19:
                // Slot, pull area id, then the nickname, zero-padded
                return new GestureExtraInfo(bytes[2] & 0xff,
                        new String(bytes, 3, bytes.length - 3, Charset.forName("UTF-8")).trim());
            case 21:
                return new VibrationIntensity(buffer.getShort(1), bytes[3]);
            case 23:
                return new SnoozeDuration(buffer.getShort(1));
            case 48: {
                // Gesture code, then the epoch seconds of each logged gesture
                List<Date> gestureDates = new ArrayList<>();
                for (int i = 2; i + 4 <= bytes.length; i += 4) {
                    gestureDates.add(new Date((buffer.getInt(i) & 0xffffffffL) * 1000));
                }
                return new GestureLogEvent(macAddress, bytes[1], gestureDates);
            }
            default:
                return null;
        }
    }
}
