package com.talvilor.android.rx;

import android.content.Context;

import com.talvilor.android.Constants;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Provides the app's Bluetooth holder: the simulator one in demo mode, else the app-wide
 * RxBluetoothHolder.
 */
@Module
public class RxBluetoothModule {
    private final Context context;

    public RxBluetoothModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    IRxBluetoothHolder provideRxBluetoothHolder() {
        if (Constants.IS_DEMO_MODE) {
            return new SimRxBluetoothHolder();
        }
        return RxBluetoothHolder.getInstance(context);
    }
}
