/*
 * Assembles and runs the Bluetooth injection graph: callers go builder(), then
 * rxBluetoothModule(module), then build(), and only then call inject. The constructor wraps the
 * module's provider method once, and each inject pulls the holder from that shared provider and
 * assigns it to the target's field. All fragments and activities injected by one component
 * therefore receive the same holder object, made on the first inject rather than at build time.
 */
package com.talvilor.android.rx;

import com.talvilor.android.activities.ManageDeviceActivity;
import com.talvilor.android.fragments.ICAreaSelectionFragment;
import com.talvilor.android.fragments.ICAreaSelectionFragment_MembersInjector;
import com.talvilor.android.fragments.ICBluetoothFragment;
import com.talvilor.android.fragments.ICBluetoothFragment_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The component Dagger would generate for IRxBluetoothComponent, written by hand as no annotation
 * processor runs. The holder is a singleton of the component.
 */
public final class DaggerRxBluetoothComponent implements IRxBluetoothComponent {
  /**
   * Assigned once in initialize and read by every inject method; the field is what makes the
   * holder shared across targets.
   */
  private Provider<IRxBluetoothHolder> provideRxBluetoothHolderProvider;

  private DaggerRxBluetoothComponent(RxBluetoothModule rxBluetoothModuleParam) {
    initialize(rxBluetoothModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final RxBluetoothModule rxBluetoothModuleParam) {
    // DoubleCheck.provider caches the first result, so provideRxBluetoothHolder runs at most once
    // per component and later get() calls return that same object.
    this.provideRxBluetoothHolderProvider = DoubleCheck.provider(new Provider<IRxBluetoothHolder>() {
      @Override
      public IRxBluetoothHolder get() {
        return rxBluetoothModuleParam.provideRxBluetoothHolder();
      }
    });
  }

  @Override
  public void inject(ICBluetoothFragment fragment) {
    ICBluetoothFragment_MembersInjector.injectRxBluetoothHolder(fragment, provideRxBluetoothHolderProvider.get());
  }

  @Override
  public void inject(ICAreaSelectionFragment fragment) {
    ICAreaSelectionFragment_MembersInjector.injectBluetoothHolder(fragment, provideRxBluetoothHolderProvider.get());
  }

  @Override
  public void inject(ManageDeviceActivity activity) {
    // ManageDeviceActivity has no members injector; its lateinit field is public, as Dagger's
    // injector for it would assign it.
    activity.bluetoothHolder = provideRxBluetoothHolderProvider.get();
  }

  public static final class Builder {
    private RxBluetoothModule rxBluetoothModule;

    private Builder() {
    }

    public Builder rxBluetoothModule(RxBluetoothModule rxBluetoothModule) {
      // checkNotNull throws on a null module here, so build never sees null from this setter.
      this.rxBluetoothModule = Preconditions.checkNotNull(rxBluetoothModule);
      return this;
    }

    public IRxBluetoothComponent build() {
      // Throws if rxBluetoothModule was never called, so a component cannot exist without its
      // module.
      Preconditions.checkBuilderRequirement(rxBluetoothModule, RxBluetoothModule.class);
      return new DaggerRxBluetoothComponent(rxBluetoothModule);
    }
  }
}
