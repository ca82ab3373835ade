/*
 * Lists the three screens that can receive the Bluetooth holder; with @Singleton, one component
 * hands the same holder to every screen it injects.
 */
package com.talvilor.android.rx;

import com.talvilor.android.activities.ManageDeviceActivity;
import com.talvilor.android.fragments.ICAreaSelectionFragment;
import com.talvilor.android.fragments.ICBluetoothFragment;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules = RxBluetoothModule.class)
@Singleton
public interface IRxBluetoothComponent {

    void inject(ICBluetoothFragment fragment);

    void inject(ICAreaSelectionFragment fragment);

    void inject(ManageDeviceActivity activity);
}
