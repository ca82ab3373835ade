/*
 * Package-private BluetoothGattCallback subclass that overrides no callbacks, keeping default
 * behaviour.
 */
package com.talvilor.android.services;

import android.bluetooth.BluetoothGattCallback;

    class MyBluetoothGattCallback extends BluetoothGattCallback {
    }
