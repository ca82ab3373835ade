/*
 * BluetoothService implementation that only stores the Context given to its constructor and
 * declares no methods.
 */
package com.talvilor.android.services;

import android.content.Context;

import java.util.ArrayList;

public class MockBluetoothServiceImpl implements BluetoothService {

    // Global objects
    private final Context context;
    @SuppressWarnings("unused")
    private ArrayList<String> devices;


    public MockBluetoothServiceImpl(Context context) {

        this.context = context;
    }
}
