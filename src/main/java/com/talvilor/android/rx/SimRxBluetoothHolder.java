/*
 * IRxBluetoothHolder for the simulator that does no Bluetooth work: connection and disconnect
 * calls return at once. getRxBleClient and getConnectedDevices return null, so callers must handle
 * null.
 */
package com.talvilor.android.rx;

import com.polidea.rxandroidble2.RxBleClient;

import java.util.List;

public class SimRxBluetoothHolder implements IRxBluetoothHolder {
    @Override
    public RxBleClient getRxBleClient() {
        // No Bluetooth on simulator
        return null;
    }

    /**
     * The callback is never invoked, so code waiting on it gets no connection.
     */
    @Override
    public void getConnection(String macAddress, RxBluetoothHolder.BleConnectionCallback callback) {}

    @Override
    public void getConnectionWithoutNotification(String macAddress, RxBluetoothHolder.BleConnectionCallback callback) {}

    @Override
    public void disconnect(String macAddress) {}

    @Override
    public void clearConnection(String macAddress) {}

    @Override
    public List<String> getConnectedDevices(){
        return null;
    }
}
