/*
 * Tests the Bands tab against simulated bands that advertise to Robolectric's Bluetooth LE
 * scanner. Most tests open the main screen, switch to Bands, let bands advertise while a scan
 * runs, then move a test scheduler 6 seconds ahead so the search ends, and read the list rows as
 * title and button text. The TestScheduler replaces RxJava's io scheduler for each test, so the
 * search timer fires only when the test moves it ahead. Other tests cover saved bands listed
 * without a scan, pulling down to search again, and location services or permissions being off.
 */
package com.talvilor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvilor.android.Bands;
import com.talvilor.android.Constants;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.R;
import com.talvilor.android.activities.DfuActivity;
import com.talvilor.android.activities.InitialCalibrationActivity;
import com.talvilor.android.activities.MainActivity;
import com.talvilor.android.activities.ManageDeviceActivity;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.database.realm.BandAppDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The Bands tab of the main screen with band stand-ins nearby. */
@RunWith(RobolectricTestRunner.class)
public class ICBluetoothFragmentTest {

    /**
     * A virtual clock for the search timer; it moves only through advanceTimeBy.
     */
    private final TestScheduler time = new TestScheduler();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The search's 6 s timer runs on the io scheduler
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> time);
        Bands.prepareBluetooth();
    }

    @After
    public void tearDown() {
        // Restores RxJava's default schedulers so the handler doesn't carry into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void aSearchListsNearbyBandsAndEachButtonOpensItsScreen() {
        openBandsAndWaitForScan();
        // A band without a hand gets Set up; a band with hand 1 is shown and saved as Left and
        // gets Manage; a band on firmware 0.13.0 gets Update.
        new SimulatedBand("C0:FF:EE:00:00:01", "Fresh").advertise();
        SimulatedBand handed = new SimulatedBand("C0:FF:EE:00:00:02", "Kay");
        handed.setHand(1);
        handed.advertise();
        new SimulatedBand("C0:FF:EE:00:00:03", "Keen", "SN3", "0.13.0", 100, true).advertise();
        endSearch();

        assertEquals(Arrays.asList("Band: Set up", "Left (Kay): Manage", "Band: Update"), rows());
        // The band with a hand is saved while it is listed, and here it is looked up by its MAC.
        assertEquals("Left", BandAppDataHelper.INSTANCE.getBandForSerialNumber("C0:FF:EE:00:00:02").getBandSide());

        // Each row's button starts a different screen and passes the MAC in the extra that screen
        // reads.
        Intent setup = tap(0, InitialCalibrationActivity.class);
        assertEquals(Constants.ADD_BAND, setup.getIntExtra(Constants.INITIAL_CALIB_SEGMENT, 0));
        assertEquals("C0:FF:EE:00:00:01", setup.getStringExtra(Constants.ADD_PULL_AREA_DEVICE));
        assertEquals("C0:FF:EE:00:00:02",
                tap(1, ManageDeviceActivity.class).getStringExtra(Constants.ADD_PULL_AREA_DEVICE));
        assertEquals("C0:FF:EE:00:00:03", tap(2, DfuActivity.class).getStringExtra(Constants.DEVICE_ADDRESS));
    }

    /** Stronger than -85 dBm and at most three bands; the old firmware read gives Update. */
    @Test
    public void theSearchTakesThreeBandsInRange() {
        openBandsAndWaitForScan();
        // Bluetooth turning on during the search starts it afresh: one scan runs, not two
        List<ScanCallback> before = new ArrayList<>(scanner().getScanCallbacks());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Bands.waitFor(() -> !before.containsAll(scanner().getScanCallbacks()));
        // Only one scan is active afterwards, so the old scan was stopped.
        Bands.waitFor(() -> scanner().getActiveScans().size() == 1);
        // At -90 dBm this band is under the cutoff and is never listed.
        advertiseWeakBand("C0:FF:EE:00:00:09");
        new SimulatedBand("C0:FF:EE:00:00:01", "One").advertise();
        new SimulatedBand("C0:FF:EE:00:00:02", "Two", "SN2", "0.13.0", 100, false).advertise();
        new SimulatedBand("C0:FF:EE:00:00:03", "Three").advertise();
        SimulatedBand fourth = new SimulatedBand("C0:FF:EE:00:00:04", "Four");
        fourth.advertise();
        endSearch();

        assertEquals(Arrays.asList("Band: Set up", "Band: Update", "Band: Set up"), rows());
        // The fourth band in range is past the limit of three and is never connected to, so it was
        // dropped and not merely hidden.
        assertEquals(0, fourth.getConnectionCount());
    }

    @Test
    public void aBandWhoseFirmwareCantBeReadIsLeftOutAndTheSearchEnds() {
        openBandsAndWaitForScan();
        // With no firmware string the read fails: the band is left out and the search still
        // finishes, so endSearch returns.
        new SimulatedBand("C0:FF:EE:00:00:01", "Mute", "SN1", null, 100, false).advertise();
        new SimulatedBand("C0:FF:EE:00:00:02", "Two").advertise();
        endSearch();

        assertEquals(Collections.singletonList("Band: Set up"), rows());
    }

    @Test
    public void savedBandsAreListedWithoutASearchAndPullingSearchesAfresh() {
        SimulatedBand band = new SimulatedBand("C0:FF:EE:00:00:05", "Kay");
        band.setHand(2);
        band.advertise();
        // The record and the configured_devices entry together make this a saved band, listed as
        // soon as the tab opens.
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(band.getMacAddress(), "Right", "", false);
        PreferencesHelper.getInstance().saveStringSetInSharedPreferences(
                "configured_devices", Collections.singleton(band.getMacAddress()));

        openBands();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.bands_swipe_refresh_layout);
        Bands.waitFor(refresh::isEnabled);
        assertEquals(Collections.singletonList("Right (Kay): Manage"), rows());
        // No scan starts for a saved band.
        assertTrue(scanner().getActiveScans().isEmpty());

        pullDown(refresh);
        // Pulling down forgets the configured bands and empties the list before the new search.
        assertTrue(PreferencesHelper.getInstance().getStringSetInSharedPreferences("configured_devices").isEmpty());
        assertEquals(Collections.emptyList(), rows());
        Bands.waitFor(() -> !scanner().getActiveScans().isEmpty());
        // The band advertises again, into the new scan.
        band.advertise();
        endSearch();
        assertEquals(Collections.singletonList("Right (Kay): Manage"), rows());
        // One connection comes from the first listing and one from the search's read.
        assertEquals(2, band.getConnectionCount());
    }

    @Test
    public void locationServicesOffGiveTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        openBands();
        Bands.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Your location services appear to be disabled, please enable them",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The refresh layout is enabled, as it is after a finished search.
        assertTrue(activity.findViewById(R.id.bands_swipe_refresh_layout).isEnabled());
    }

    @Test
    public void missingLocationPermissionsAreAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openBands();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both location permissions are asked for in one request, coarse first.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        // Without those permissions no scan starts.
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    private void openBands() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_bands_button).performClick();
        // The list view appears once the Bands tab is shown.
        Bands.waitFor(() -> activity.findViewById(R.id.bt_devices_found) != null);
    }

    /** Bands advertised after this reach the scan in order. */
    private void openBandsAndWaitForScan() {
        openBands();
        Bands.waitFor(() -> !scanner().getActiveScans().isEmpty());
    }

    /** Ends the scan and waits until every band found has been read. */
    private void endSearch() {
        // Moves past the 6 s timer, which ends the scan.
        time.advanceTimeBy(6, TimeUnit.SECONDS);
        // The refresh layout is enabled again only once the search is over, so this also waits for
        // every band to be read.
        Bands.waitFor(activity.findViewById(R.id.bands_swipe_refresh_layout)::isEnabled);
    }

    /** The rows shown, each as "title: button". */
    private List<String> rows() {
        // Runs main-thread work due within 100 ms so the adapter's updates reach the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.bt_devices_found);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, which covers every row in these short lists.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.device_assign_train)).getText());
        }
        return rows;
    }

    private Intent tap(int row, Class<?> expected) {
        RecyclerView list = activity.findViewById(R.id.bt_devices_found);
        list.getChildAt(row).findViewById(R.id.device_assign_train).performClick();
        // Robolectric records started intents instead of launching them; this takes the next one
        // recorded.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Robolectric draws no frames, so the spinner never ends its animation and calls the listener. */
    private static void pullDown(SwipeRefreshLayout refresh) {
        // Calls the stored listener as a finished pull would; idling then runs what it posts.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A band at -90 dBm, advertising the band service to the running scan. */
    private static void advertiseWeakBand(String macAddress) {
        UUID service = Constants.BLUETOOTH_SERVICE.getUuid();
        // 18 bytes: a length byte of 17 covering the type byte and the 16-byte UUID, then the
        // UUID's low half before its high half, little-endian.
        byte[] advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        // -90 is the RSSI argument, under the -85 dBm cutoff.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress),
                0x11, 1, 0, 0xff, 127, -90, 0, ScanRecord.parseFromBytes(advertisement),
                SystemClock.elapsedRealtimeNanos());
        // Walks a copy, so a callback that starts or stops a scan while handling the result
        // doesn't change the list being walked.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static ShadowBluetoothLeScanner scanner() {
        // A shadow of the default adapter's LE scanner, holding the callbacks and active scans the
        // tests read.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }
}
