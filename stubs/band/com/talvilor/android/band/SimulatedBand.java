package com.talvilor.android.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.talvilor.android.Constants;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the wristband: plays one band at Robolectric's Bluetooth layer (stock shadows), so
 * the real RxAndroidBle runs against it. It advertises, serves its GATT, keeps its state, answers
 * the commands written to it (../shared/BAND.md) from that state and notifies through the app's
 * own gatt callback while the app has the 2902 descriptor enabled. Numbers are big-endian.
 * Use it after the Bluetooth adapter is enabled; its state carries over from one connection to
 * the next.
 */
public class SimulatedBand {

    /** The firmware revision of the image bundled with the app (raw/v_0_14_25). */
    public static final String CURRENT_FIRMWARE_REVISION = "0.14.25";

    private static final UUID BATTERY_SERVICE = Constants.BATTERY_SERVICE_UUID;
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final int RSSI = -60;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String macAddress;
    private final String serialNumber;
    private final String firmwareRevision;
    private final boolean needsDfu;

    /** Byte 0 hand, 1 throttle duration, 2 throttle count, 8 to 19 the name. */
    private final byte[] bandData = new byte[20];
    /** Slots 1 to 4; state 0 free, 1 trained and off, 2 trained and on. */
    private final int[] slotState = new int[5];
    private final int[] slotPullAreaId = new int[5];
    private final String[] slotNickname = {"", "", "", "", ""};
    private final int[] slotGravity = new int[5];
    private final int[] slotMotion = new int[5];
    private final int[] slotConfiguration = new int[5];
    private int trainingSlot;
    private short vibrationDuration = Constants.BUZZ_DURATION_MID;
    private int vibrationIntensity = Constants.BUZZ_INTENSITY_MID;
    private int snoozeSeconds = 7 * 60;
    private int batteryLevel;
    /** The band's clock less the phone's, in seconds; command 12 sets the band's clock. */
    private long clockOffsetSeconds;
    /** Epoch seconds of each noticed gesture, oldest first. */
    private final List<Long> log = new ArrayList<>();
    private int buzzCount;
    private int connectionCount;

    /** The band's own thread: it connects and notifies from there. */
    private final ExecutorService bandThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "band");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic detectionCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic bandDataCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;

    /** A working band with the current firmware, a full battery and its mac as serial number. */
    public SimulatedBand(String macAddress, String name) {
        this(macAddress, name, macAddress.replace(":", ""), CURRENT_FIRMWARE_REVISION, 100, false);
    }

    /**
     * @param firmwareRevision null: the band serves no firmware revision, so reading it fails
     * @param needsDfu the band waits for firmware: it advertises and serves only the DFU service
     */
    public SimulatedBand(String macAddress, String name, String serialNumber, String firmwareRevision,
                         int batteryLevel, boolean needsDfu) {
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        this.firmwareRevision = firmwareRevision;
        this.batteryLevel = batteryLevel;
        this.needsDfu = needsDfu;
        byte[] nameBytes = name.getBytes(UTF_8);
        System.arraycopy(nameBytes, 0, bandData, 8, Math.min(nameBytes.length, 12));
    }

    /**
     * Puts the band in range: Robolectric's device for its mac gets its name and this band's GATT,
     * and its advertisement reaches running and later scans.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(getName());
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        ScanResult scanResult = new ScanResult(device, 0x11, 1, 0, 0xff, 127, RSSI, 0,
                ScanRecord.parseFromBytes(advertisement()), SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(scanResult);
        for (ScanCallback scanCallback : new ArrayList<>(scanner.getScanCallbacks())) {
            scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
        }
    }

    /** The band drops the connection, as when it goes out of range. */
    public synchronized void dropConnection() {
        final BluetoothGatt droppedGatt = gatt;
        if (droppedGatt != null) {
            bandThread.execute(() -> shadowOf(droppedGatt).notifyDisconnection(macAddress));
        }
    }

    /**
     * The user performs the gesture being trained: after command 1 the band records it in that
     * slot (trained and on, with the given gravity and motion) and notifies [1] on detection.
     * False when no training was started.
     */
    public synchronized boolean performTrainingGesture(int gravity, int motion) {
        if (trainingSlot == 0) {
            return false;
        }
        slotState[trainingSlot] = 2;
        slotGravity[trainingSlot] = gravity;
        slotMotion[trainingSlot] = motion;
        slotConfiguration[trainingSlot] = 0;
        trainingSlot = 0;
        notifyApp(detectionCharacteristic, new byte[]{(byte) Constants.GESTURE_REGISTERED});
        return true;
    }

    /** As {@link #performTrainingGesture(int, int)}, with a narrow posture range and motion 100. */
    public boolean performTrainingGesture() {
        return performTrainingGesture(Constants.POSTURE_RANGE_NARROW, 100);
    }

    /**
     * The band notices a trained gesture: it logs the time on its clock and notifies [2] on
     * detection. False, and nothing happens, when no slot is trained and on.
     */
    public synchronized boolean noticeGesture() {
        boolean anySlotOn = false;
        for (int slot = 1; slot <= 4; slot++) {
            anySlotOn |= slotState[slot] == 2;
        }
        if (!anySlotOn) {
            return false;
        }
        log.add(System.currentTimeMillis() / 1000 + clockOffsetSeconds);
        notifyApp(detectionCharacteristic, new byte[]{(byte) Constants.GESTURE_RECEIVED});
        return true;
    }

    /** Sets the level and notifies it on the battery level characteristic. */
    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        if (batteryCharacteristic != null) {
            batteryCharacteristic.setValue(new byte[]{(byte) batteryLevel});
        }
        notifyApp(batteryCharacteristic, new byte[]{(byte) batteryLevel});
    }

    /** Fills a slot directly, as if trained and saved earlier. */
    public synchronized void setSlot(int slot, int state, int pullAreaId, String nickname, int gravity,
                                     int motion, int configuration) {
        slotState[slot] = state;
        slotPullAreaId[slot] = pullAreaId;
        slotNickname[slot] = nickname;
        slotGravity[slot] = gravity;
        slotMotion[slot] = motion;
        slotConfiguration[slot] = configuration;
    }

    /** 0 none, 1 left, 2 right, as the app writes it in byte 0 of the band data. */
    public synchronized void setHand(int hand) {
        bandData[0] = (byte) hand;
        refreshBandData();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public synchronized String getName() {
        return new String(bandData, 8, 12, UTF_8).trim();
    }

    public synchronized int getHand() {
        return bandData[0];
    }

    public synchronized int getThrottleDuration() {
        return bandData[1] & 0xff;
    }

    public synchronized int getThrottleCount() {
        return bandData[2] & 0xff;
    }

    public synchronized byte[] getBandData() {
        return bandData.clone();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public boolean needsDfu() {
        return needsDfu;
    }

    public synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    public synchronized int getSlotState(int slot) {
        return slotState[slot];
    }

    public synchronized int getSlotPullAreaId(int slot) {
        return slotPullAreaId[slot];
    }

    public synchronized String getSlotNickname(int slot) {
        return slotNickname[slot];
    }

    public synchronized int getSlotGravity(int slot) {
        return slotGravity[slot];
    }

    public synchronized int getSlotMotion(int slot) {
        return slotMotion[slot];
    }

    public synchronized int getSlotConfiguration(int slot) {
        return slotConfiguration[slot];
    }

    /** The slot command 1 started training in, 0 when none. */
    public synchronized int getTrainingSlot() {
        return trainingSlot;
    }

    public synchronized short getVibrationDuration() {
        return vibrationDuration;
    }

    public synchronized int getVibrationIntensity() {
        return vibrationIntensity;
    }

    public synchronized int getSnoozeSeconds() {
        return snoozeSeconds;
    }

    /** Epoch seconds of the logged gestures, oldest first. */
    public synchronized List<Long> getLog() {
        return new ArrayList<>(log);
    }

    /** How many times command 6 buzzed the band. */
    public synchronized int getBuzzCount() {
        return buzzCount;
    }

    /** How many gatt connections the app opened to the band. */
    public synchronized int getConnectionCount() {
        return connectionCount;
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    private byte[] advertisement() {
        UUID service = needsDfu ? Constants.BLUETOOTH_DFU_SERVICE.getUuid() : Constants.BLUETOOTH_SERVICE.getUuid();
        byte[] name = getName().getBytes(UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 2 + name.length);
        buffer.put(new byte[]{2, 0x01, 0x06});
        buffer.put((byte) 17).put((byte) 0x07);
        // UUIDs go little-endian in advertisements
        buffer.put(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        buffer.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return buffer.array();
    }

    /** Runs inside connectGatt, once per connection. */
    private void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        synchronized (this) {
            connectionCount++;
            if (needsDfu) {
                shadowGatt.addDiscoverableService(new BluetoothGattService(
                        Constants.BLUETOOTH_DFU_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            } else {
                BluetoothGattService bandService = new BluetoothGattService(
                        Constants.BLUETOOTH_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                detectionCharacteristic = notifying(Constants.DETECTION_CHAR,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, shadowGatt);
                commandCharacteristic = notifying(Constants.COMMAND_CHAR,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, shadowGatt);
                bandDataCharacteristic = readable(Constants.BAND_DATA_CHAR,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, bandData.clone());
                bandService.addCharacteristic(detectionCharacteristic);
                bandService.addCharacteristic(commandCharacteristic);
                bandService.addCharacteristic(bandDataCharacteristic);

                BluetoothGattService batteryService = new BluetoothGattService(
                        BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                batteryCharacteristic = notifying(Constants.BATTERY_LEVEL_UUID,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, shadowGatt);
                batteryCharacteristic.setValue(new byte[]{(byte) batteryLevel});
                batteryService.addCharacteristic(batteryCharacteristic);

                BluetoothGattService deviceInformationService = new BluetoothGattService(
                        DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                if (firmwareRevision != null) {
                    deviceInformationService.addCharacteristic(readable(Constants.DEVICE_FIRMWARE_VERSION_UUID,
                            BluetoothGattCharacteristic.PROPERTY_READ, firmwareRevision.getBytes(UTF_8)));
                }
                deviceInformationService.addCharacteristic(readable(Constants.DEVICE_SERIAL_UUID,
                        BluetoothGattCharacteristic.PROPERTY_READ, serialNumber.getBytes(UTF_8)));

                shadowGatt.addDiscoverableService(bandService);
                shadowGatt.addDiscoverableService(batteryService);
                shadowGatt.addDiscoverableService(deviceInformationService);
            }
            gatt = newGatt;
            appCallback = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new BandGattCallback(appCallback));
        }
        bandThread.execute(() -> shadowGatt.notifyConnection(macAddress));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties, ShadowBluetoothGatt shadowGatt) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Constants.CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowGatt.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        return characteristic;
    }

    private void refreshBandData() {
        if (bandDataCharacteristic != null) {
            bandDataCharacteristic.setValue(bandData.clone());
        }
    }

    /**
     * Sends the value from the band's thread through the app's callback of the current
     * connection, if the app enabled the characteristic's 2902 descriptor.
     */
    private void notifyApp(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        final BluetoothGatt currentGatt = gatt;
        final BluetoothGattCallback callback = appCallback;
        if (currentGatt == null || characteristic == null) {
            return;
        }
        bandThread.execute(() -> {
            byte[] descriptorValue = characteristic.getDescriptor(Constants.CONFIG_DESCRIPTOR).getValue();
            if (shadowOf(currentGatt).isClosed()
                    || !Arrays.equals(descriptorValue, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            characteristic.setValue(value);
            callback.onCharacteristicChanged(currentGatt, characteristic);
        });
    }

    private synchronized void written(UUID uuid, byte[] value) {
        if (uuid.equals(Constants.BAND_DATA_CHAR)) {
            // A write of n bytes replaces bytes 0 to n - 1
            System.arraycopy(value, 0, bandData, 0, Math.min(value.length, bandData.length));
            refreshBandData();
        } else if (uuid.equals(Constants.COMMAND_CHAR)) {
            command(value);
        }
    }

    private void command(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        switch (value[0]) {
            case 1:
                trainingSlot = value[1];
                break;
            case 2:
                if (slotState[value[1]] != 0) {
                    slotState[value[1]] = 2;
                }
                break;
            case 3:
                if (slotState[value[1]] != 0) {
                    slotState[value[1]] = 1;
                }
                break;
            case 4:
                // Byte 2: 0 gravity, 2 motion, 1 tolerance on (configuration bit 0x2)
                if (value[2] == 0) {
                    slotGravity[value[1]] = buffer.getInt(3);
                } else if (value[2] == 2) {
                    slotMotion[value[1]] = buffer.getInt(3);
                } else if (value[2] == 1) {
                    slotConfiguration[value[1]] |= 2;
                }
                break;
            case 6:
                buzzCount++;
                break;
            case 8:
                notifyApp(commandCharacteristic, new byte[]{8,
                        (byte) slotState[1], (byte) slotState[2], (byte) slotState[3], (byte) slotState[4]});
                break;
            case 12:
                clockOffsetSeconds = (buffer.getInt(1) & 0xffffffffL) - System.currentTimeMillis() / 1000;
                break;
            case 14:
                setSlot(value[1], 0, 0, "", 0, 0, 0);
                break;
            case 15:
                notifyApp(commandCharacteristic, new byte[]{15, value[1], (byte) slotConfiguration[value[1]]});
                break;
            case 16: {
                // Byte 2: 0 gravity, 1 motion
                int slotValue = value[2] == 0 ? slotGravity[value[1]] : slotMotion[value[1]];
                notifyApp(commandCharacteristic, ByteBuffer.allocate(7)
                        .put((byte) 16).put(value[1]).put(value[2]).putInt(slotValue).array());
                break;
            }
            case 17:
                trainingSlot = 0;
                break;
            case 19: {
                byte[] nickname = slotNickname[value[1]].getBytes(UTF_8);
                notifyApp(commandCharacteristic, ByteBuffer.allocate(3 + nickname.length)
                        .put((byte) 19).put(value[1]).put((byte) slotPullAreaId[value[1]]).put(nickname).array());
                break;
            }
            case 20: {
                // Slot, pull area id, then the nickname, zero-padded
                int end = value.length;
                while (end > 3 && value[end - 1] == 0) {
                    end--;
                }
                slotPullAreaId[value[1]] = value[2] & 0xff;
                slotNickname[value[1]] = new String(value, 3, end - 3, UTF_8);
                break;
            }
            case 21:
                notifyApp(commandCharacteristic, ByteBuffer.allocate(4)
                        .put((byte) 21).putShort(vibrationDuration).put((byte) vibrationIntensity).array());
                break;
            case 22:
                vibrationDuration = buffer.getShort(1);
                vibrationIntensity = value[3];
                break;
            case 23:
                notifyApp(commandCharacteristic, ByteBuffer.allocate(3)
                        .put((byte) 23).putShort((short) snoozeSeconds).array());
                break;
            case 24:
                snoozeSeconds = buffer.getShort(1);
                break;
            case 48: {
                ByteBuffer answer = ByteBuffer.allocate(2 + 4 * log.size())
                        .put((byte) 48).put((byte) Constants.GESTURE_RECEIVED);
                for (long time : log) {
                    answer.putInt((int) time);
                }
                notifyApp(commandCharacteristic, answer.array());
                break;
            }
            case 49: {
                // Up to the end of the hour of the given time (its minutes are zero)
                long time = buffer.getInt(2) & 0xffffffffL;
                long hourEnd = time - time % 60 + 3600;
                for (Iterator<Long> entries = log.iterator(); entries.hasNext(); ) {
                    if (entries.next() < hourEnd) {
                        entries.remove();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes every callback to the app's; a write reaches the band after the app has its result.
     */
    private class BandGattCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        BandGattCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            // On the band's thread: the band acts before the app hears the write is done, and its
            // answers, queued there, come after.
            bandThread.execute(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    written(characteristic.getUuid(), value);
                }
                app.onCharacteristicWrite(gatt, characteristic, status);
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }
    }
}
