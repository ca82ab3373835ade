/*
 * Android bound Service whose onBind gives every client the same binder. In-process clients cast
 * it to BluetoothServiceBinder and call getService to reach this instance.
 */
package com.talvilor.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BluetoothServiceImpl extends Service implements BluetoothService {

    public BluetoothServiceImpl(){}

    // Local binder class
    public class BluetoothServiceBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the instance.
         */
        BluetoothServiceImpl getService() {
            // Return this instance so clients can call public methods
            return BluetoothServiceImpl.this;
        }
    }

    private final IBinder binder = new BluetoothServiceBinder();
    @Override
    public IBinder onBind(Intent intent) {return binder;}
}
