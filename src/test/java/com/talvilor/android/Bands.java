package com.talvilor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.rx.RxBluetoothHolder;
import com.talvilor.android.rx.RxBus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Puts simulated bands in range of the app under Robolectric and waits for what the app does with
 * them. Used by the tests and by the app's start.
 */
public final class Bands {

    private Bands() { }

    /**
     * Bluetooth on, the app's location permissions granted, and the app-wide holder and bus new:
     * Robolectric resets Bluetooth between tests, the singletons would keep the old client.
     */
    public static void prepareBluetooth() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReflectionHelpers.setStaticField(RxBluetoothHolder.class, "instance", null);
        ReflectionHelpers.setStaticField(RxBus.class, "_rxBus", null);
    }

    /** A band with current firmware, advertising. */
    public static SimulatedBand nearby(String macAddress, String name) {
        prepareBluetooth();
        SimulatedBand band = new SimulatedBand(macAddress, name);
        band.advertise();
        return band;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        looper.idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            looper.poll(20);
            looper.idle();
        }
    }
}
