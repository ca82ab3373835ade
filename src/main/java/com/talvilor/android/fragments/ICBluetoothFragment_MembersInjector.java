/*
 * Dagger members injector that fills ICBluetoothFragment's rxBluetoothHolder field: injectMembers
 * asks the provider for a holder and hands it to the static setter, which writes the
 * package-private field directly.
 */
package com.talvilor.android.fragments;

import com.talvilor.android.rx.IRxBluetoothHolder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ICBluetoothFragment_MembersInjector implements MembersInjector<ICBluetoothFragment> {
  private final Provider<IRxBluetoothHolder> rxBluetoothHolderProvider;

  public ICBluetoothFragment_MembersInjector(Provider<IRxBluetoothHolder> rxBluetoothHolderProvider) {
    this.rxBluetoothHolderProvider = rxBluetoothHolderProvider;
  }

  public static MembersInjector<ICBluetoothFragment> create(
      Provider<IRxBluetoothHolder> rxBluetoothHolderProvider) {
    return new ICBluetoothFragment_MembersInjector(rxBluetoothHolderProvider);
  }

  @Override
  public void injectMembers(ICBluetoothFragment instance) {
    // get() is called on each injection, so whether fragments share one holder depends on the
    // provider's scope.
    injectRxBluetoothHolder(instance, rxBluetoothHolderProvider.get());
  }

  public static void injectRxBluetoothHolder(
      ICBluetoothFragment instance, IRxBluetoothHolder rxBluetoothHolder) {
    instance.rxBluetoothHolder = rxBluetoothHolder;
  }
}
