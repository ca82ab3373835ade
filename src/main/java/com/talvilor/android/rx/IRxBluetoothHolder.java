package com.talvilor.android.rx;

import com.polidea.rxandroidble2.RxBleClient;

import java.util.List;

/**
 * What the screens ask of the app's Bluetooth: RxBluetoothHolder on a phone, SimRxBluetoothHolder
 * in demo mode.
 */
public interface IRxBluetoothHolder {

    RxBleClient getRxBleClient();

    void getConnection(String macAddress, RxBluetoothHolder.BleConnectionCallback callback);

    void getConnectionWithoutNotification(String macAddress, RxBluetoothHolder.BleConnectionCallback callback);

    void disconnect(String macAddress);

    void clearConnection(String macAddress);

    List<String> getConnectedDevices();
}
