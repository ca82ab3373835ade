/*
 * Fills the Bluetooth holder field of an area-selection fragment from a provider, following
 * Dagger's MembersInjector contract; the field is package-visible, so this same-package class
 * assigns it directly.
 */
package com.talvilor.android.fragments;

import com.talvilor.android.rx.IRxBluetoothHolder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ICAreaSelectionFragment_MembersInjector implements MembersInjector<ICAreaSelectionFragment> {
  private final Provider<IRxBluetoothHolder> bluetoothHolderProvider;

  public ICAreaSelectionFragment_MembersInjector(Provider<IRxBluetoothHolder> bluetoothHolderProvider) {
    this.bluetoothHolderProvider = bluetoothHolderProvider;
  }

  public static MembersInjector<ICAreaSelectionFragment> create(Provider<IRxBluetoothHolder> bluetoothHolderProvider) {
    return new ICAreaSelectionFragment_MembersInjector(bluetoothHolderProvider);
  }

  @Override
  public void injectMembers(ICAreaSelectionFragment instance) {
    // get() is called on every injection, so whether instances are shared is left to the provider.
    injectBluetoothHolder(instance, bluetoothHolderProvider.get());
  }

  public static void injectBluetoothHolder(ICAreaSelectionFragment instance,
      IRxBluetoothHolder bluetoothHolder) {
    instance.bluetoothHolder = bluetoothHolder;
  }
}
