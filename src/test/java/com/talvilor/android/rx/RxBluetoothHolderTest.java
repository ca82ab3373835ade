/*
 * Tests RxBluetoothHolder against simulated bands: connections, failure, reconnection, the events
 * the band's answers become, and scanning. Connections are handed to callbacks and are not
 * returned. Answers and notifications reach the test as objects on RxBus, where busEvents records
 * them from setUp onwards. The ask helper writes one command to COMMAND_CHAR and returns the first
 * bus event recorded after the write. tearDown disconnects every device the holder still lists and
 * resets RxJavaPlugins, so no connection or scheduler replacement carries into the next test.
 */
package com.talvilor.android.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.talvilor.android.Bands;
import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.events.BatteryLevelEvent;
import com.talvilor.android.events.GestureConfiguration;
import com.talvilor.android.events.GestureEvent;
import com.talvilor.android.events.GestureExtraInfo;
import com.talvilor.android.events.GestureGravity;
import com.talvilor.android.events.GestureLogEvent;
import com.talvilor.android.events.GestureMotion;
import com.talvilor.android.events.GestureSlotsAvailableEvent;
import com.talvilor.android.events.SnoozeDuration;
import com.talvilor.android.events.VibrationIntensity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The holder's rules against the band stand-in. A plain Application keeps the app's start-up out
 * of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxBluetoothHolderTest {

    /**
     * The address Bands.nearby advertises in setUp; other tests use different addresses for
     * devices that are not this band.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    /**
     * Obtained through getInstance with the test application, not constructed by the test.
     */
    private RxBluetoothHolder holder;
    private SimulatedBand band;
    /**
     * Every RxBus object since setUp, so positions in its value list tell which events came after
     * a given point.
     */
    private TestObserver<Object> busEvents;

    @Before
    public void setUp() {
        // The band exists before the holder is obtained, so it is already advertising when a test
        // connects.
        band = Bands.nearby(MAC, "Keen");
        holder = RxBluetoothHolder.getInstance(RuntimeEnvironment.getApplication());

        busEvents = new TestObserver<>();
        // Subscribing before any traffic lets the valueCount snapshots index events from the
        // start.
        RxBus.getInstance().toObservable().subscribe(busEvents);
    }

    @After
    public void tearDown() {
        busEvents.dispose();
        for (String macAddress : holder.getConnectedDevices()) {
            holder.disconnect(macAddress);
        }
        // Undoes the computation scheduler replacement made in aFailedConnectionHandsNull.
        RxJavaPlugins.reset();
    }

    @Test
    public void oneConnectionIsSharedByAllCallers() {
        AtomicReference<RxBleConnection> first = new AtomicReference<>();
        AtomicReference<RxBleConnection> second = new AtomicReference<>();
        AtomicReference<RxBleConnection> third = new AtomicReference<>();

        // Both ask before the connection is ready
        holder.getConnection(MAC, first::set);
        // The second request comes before the first connection is ready and uses the variant that
        // does not set up notifications.
        holder.getConnectionWithoutNotification(MAC, second::set);
        Bands.waitFor(() -> first.get() != null && second.get() != null);
        holder.getConnection(MAC, third::set);
        Bands.waitFor(() -> third.get() != null);

        // Same object for all three callers, and the band saw a single connection.
        assertSame(first.get(), second.get());
        assertSame(first.get(), third.get());
        assertEquals(1, band.getConnectionCount());
        // The holder lists the band once, however many callers share its connection.
        assertEquals(Collections.singletonList(MAC), holder.getConnectedDevices());
    }

    @Test
    public void aFailedConnectionHandsNull() {
        // RxAndroidBle gives up connecting after 35 s on the computation scheduler
        TestScheduler time = new TestScheduler();
        // Every computation-scheduler timer now runs on virtual time that the test advances.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        AtomicBoolean called = new AtomicBoolean();
        AtomicReference<RxBleConnection> connection = new AtomicReference<>();

        // Nothing advertises this address, so the connection can only fail by timing out.
        holder.getConnectionWithoutNotification("C0:FF:EE:00:00:99", received -> {
            connection.set(received);
            called.set(true);
        });
        // Each check moves virtual time on by one second, so the timeout fires after roughly 35
        // checks.
        Bands.waitFor(() -> {
            time.advanceTimeBy(1, TimeUnit.SECONDS);
            return called.get();
        });

        // A failure calls the callback with null and leaves the address off the connected list.
        assertNull(connection.get());
        assertTrue(holder.getConnectedDevices().isEmpty());
    }

    @Test
    public void eachAnswerOfTheBandBecomesItsEvent() {
        // Slots 2 and 3 are filled, so the slot info below reports 1 and 4 as free.
        band.setSlot(2, 2, 14, "Arm", Constants.POSTURE_RANGE_WIDE, 150, 2);
        band.setSlot(3, 1, 5, "Brow", Constants.POSTURE_RANGE_NARROW, 50, 0);
        AtomicReference<RxBleConnection> connection = new AtomicReference<>();
        holder.getConnection(MAC, connection::set);
        Bands.waitFor(() -> connection.get() != null);

        // Maps each filled slot to the second argument given to setSlot: slot 2 to 2 and slot 3 to
        // 1.
        HashMap<Integer, Integer> filledSlots = new HashMap<>();
        filledSlots.put(2, 2);
        filledSlots.put(3, 1);
        assertEquals(new GestureSlotsAvailableEvent(new ArrayList<>(Arrays.asList(1, 4)), filledSlots),
                ask(connection.get(), BluetoothPayloads.getGestureInfoPayload()));
        assertEquals(new GestureExtraInfo(14, "Arm"),
                ask(connection.get(), BluetoothPayloads.getGestureExtraInfoPayload(2)));
        assertEquals(new GestureGravity(2, Constants.POSTURE_RANGE_WIDE),
                ask(connection.get(), BluetoothPayloads.getGestureGravityPayload(2)));
        assertEquals(new GestureMotion(2, 150),
                ask(connection.get(), BluetoothPayloads.getGestureMotionPayload(2)));
        assertEquals(new GestureConfiguration(2, 2),
                ask(connection.get(), BluetoothPayloads.getGestureConfigurationPayload(2)));

        // Each setting is written and then read back, so the answer shows what the band stored.
        write(connection.get(), BluetoothPayloads.getSetVibrationSettingsPayload(
                Constants.BUZZ_DURATION_HIGH, Constants.BUZZ_INTENSITY_LOW));
        assertEquals(new VibrationIntensity(Constants.BUZZ_DURATION_HIGH, Constants.BUZZ_INTENSITY_LOW),
                ask(connection.get(), BluetoothPayloads.getVibrationIntensityPayload()));
        // The snooze payload takes seconds: 900 is 15 minutes.
        write(connection.get(), BluetoothPayloads.getSetSnoozeDurationPayload((short) 900));
        assertEquals(new SnoozeDuration(900),
                ask(connection.get(), BluetoothPayloads.getGetSnoozeDurationPayload()));

        // Count taken before the gesture, so nextEvent returns the notification it causes.
        int before = busEvents.valueCount();
        // The band sends this event without being asked.
        assertTrue(band.noticeGesture());
        assertEquals(new GestureEvent(MAC, Constants.GESTURE_RECEIVED), nextEvent(before));
        // Log entries are seconds since the epoch, hence the factor of 1000.
        Date logged = new Date(band.getLog().get(0) * 1000);
        assertEquals(new GestureLogEvent(MAC, Constants.GESTURE_RECEIVED, new ArrayList<>(Collections.singletonList(logged))),
                ask(connection.get(), BluetoothPayloads.getBandLogDataPayload()));

        // Training is started on slot 1, which was empty.
        write(connection.get(), BluetoothPayloads.startTrainingPayload(1));
        before = busEvents.valueCount();
        // A training gesture is reported as GESTURE_REGISTERED, not as GESTURE_RECEIVED.
        assertTrue(band.performTrainingGesture());
        assertEquals(new GestureEvent(MAC, Constants.GESTURE_REGISTERED), nextEvent(before));
        // The nickname and area saved to the new slot come back from the extra-info request.
        write(connection.get(), BluetoothPayloads.getSaveGestureExtraDataPayload(1, 16, "Chest"));
        assertEquals(new GestureExtraInfo(16, "Chest"),
                ask(connection.get(), BluetoothPayloads.getGestureExtraInfoPayload(1)));

        before = busEvents.valueCount();
        // A battery change is pushed as an event for this MAC.
        band.setBatteryLevel(42);
        assertEquals(new BatteryLevelEvent(MAC, 42), nextEvent(before));
    }

    @Test
    public void aDisconnectedBandIsForgottenAndConnectedAgain() {
        AtomicReference<RxBleConnection> first = new AtomicReference<>();
        holder.getConnection(MAC, first::set);
        Bands.waitFor(() -> first.get() != null);

        // Disconnecting removes the address from the list at once, with no wait.
        holder.disconnect(MAC);
        assertTrue(holder.getConnectedDevices().isEmpty());

        AtomicReference<RxBleConnection> second = new AtomicReference<>();
        holder.getConnection(MAC, second::set);
        Bands.waitFor(() -> second.get() != null);
        // A fresh connection object, and the band counts a second connection.
        assertNotSame(first.get(), second.get());
        assertEquals(2, band.getConnectionCount());
        // The new connection has the band's notifications again
        assertNotNull(ask(second.get(), BluetoothPayloads.getGetSnoozeDurationPayload()));

        // The band itself drops the connection
        band.dropConnection();
        // The holder learns of the drop asynchronously, so the test waits for the list to empty.
        Bands.waitFor(() -> holder.getConnectedDevices().isEmpty());
        AtomicReference<RxBleConnection> third = new AtomicReference<>();
        holder.getConnection(MAC, third::set);
        Bands.waitFor(() -> third.get() != null);
        // After the band-side drop, a request opens a third connection and does not reuse the old
        // one.
        assertEquals(3, band.getConnectionCount());
    }

    @Test
    public void aScanFindsTheBandsAndTheirServices() {
        // The scan starts before the second band advertises, so its result comes to a running
        // scan.
        TestObserver<ScanResult> scan = holder.getRxBleClient()
                .scanBleDevices(new ScanSettings.Builder().build())
                .test();
        // Advertising while the scan runs
        new SimulatedBand("C0:FF:EE:00:00:02", "Old", "SN2", "0.13.0", 80, true).advertise();
        // Two results: the band from setUp and this one.
        Bands.waitFor(() -> scan.valueCount() >= 2);

        // The stored result and the one sent to the running scan may come in either order
        boolean inOrder = scan.values().get(0).getBleDevice().getMacAddress().equals(MAC);
        // The results are sorted by MAC before checking.
        ScanResult working = scan.values().get(inOrder ? 0 : 1);
        ScanResult needsFirmware = scan.values().get(inOrder ? 1 : 0);
        assertEquals("Keen", working.getScanRecord().getDeviceName());
        assertEquals(Collections.singletonList(Constants.BLUETOOTH_SERVICE), working.getScanRecord().getServiceUuids());
        assertEquals("C0:FF:EE:00:00:02", needsFirmware.getBleDevice().getMacAddress());
        assertEquals(Collections.singletonList(Constants.BLUETOOTH_DFU_SERVICE), needsFirmware.getScanRecord().getServiceUuids());
        scan.dispose();
    }

    /**
     * The count is taken before writing, so an answer that arrives before the wait begins is still
     * found.
     */
    private Object ask(RxBleConnection connection, byte[] command) {
        int before = busEvents.valueCount();
        write(connection, command);
        return nextEvent(before);
    }

    private void write(RxBleConnection connection, byte[] command) {
        // Completes after one emitted value, which is when the write has gone through.
        TestObserver<byte[]> written = connection.writeCharacteristic(Constants.COMMAND_CHAR, command).test();
        Bands.waitFor(() -> written.valueCount() == 1);
    }

    private Object nextEvent(int before) {
        Bands.waitFor(() -> busEvents.valueCount() > before);
        // Returns the first event after the snapshot, not the latest, so later notifications do
        // not affect the result.
        return busEvents.values().get(before);
    }
}
