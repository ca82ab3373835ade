/*
 * Checks byte layouts that BluetoothPayloads builds, the nickname-saving rule of GestureState, and
 * the snooze bounds of DeviceDetailsState. A proxy listener records the calls GestureState makes.
 * DeviceDetailsState is connected to a simulated band through RxBluetoothHolder, and the band's
 * stored snooze time confirms the write.
 */
package com.talvilor.android.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvilor.android.Bands;
import com.talvilor.android.BluetoothPayloads;
import com.talvilor.android.Constants;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.events.VibrationIntensity;
import com.talvilor.android.fragments.ManageGestureActivityFragment.OnManageGestureFragmentListener;
import com.talvilor.android.rx.RxBluetoothHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules that managing a band and its gestures rest on. */
@RunWith(RobolectricTestRunner.class)
public class ManageRulesTest {

    @Test
    public void payloadLayouts() {
        // Motion goes up to the band's next step
        int[][] motionSteps = {{50, 50}, {55, 100}, {100, 100}, {105, 150}, {120, 150}};
        // Each pair is the motion asked for and the byte sent: 55 goes up to 100 and 105 to 150,
        // while 50 and 100 stay as they are.
        for (int[] step : motionSteps) {
            assertArrayEquals(new byte[]{4, 2, 2, 0, 0, 0, (byte) step[1]},
                    BluetoothPayloads.getSetGestureMotionPayload(2, step[0]));
        }
        // Three header bytes come before the text, so the 15th character of a 15-character
        // nickname is at index 3 + 14 = 17.
        byte[] nickname = BluetoothPayloads.getSaveGestureExtraDataPayload(2, 3, "abcdefghijklmno");
        assertArrayEquals(new byte[]{20, 2, 3, 'a'}, Arrays.copyOf(nickname, 4));
        assertEquals('o', nickname[17]);
        // One character more overflows the payload buffer, and the exception reaches the caller.
        try {
            BluetoothPayloads.getSaveGestureExtraDataPayload(2, 3, "abcdefghijklmnop");
            throw new AssertionError("a nickname takes 15 bytes at most");
        } catch (BufferOverflowException expected) {
        }
        assertArrayEquals(new byte[]{1, 45, 2}, BluetoothPayloads.getExtraBandDataPayload(Constants.BAND_LEFT, 45, 2));
        // 500 is 0x01F4, sent high byte first as 1 and 0xF4, followed by the intensity.
        assertArrayEquals(new byte[]{22, 1, (byte) 0xf4, 100}, BluetoothPayloads.getSetVibrationSettingsPayload((short) 500, 100));
    }

    @Test
    public void aGestureNicknameIsSentOnlyWhenSaved() {
        List<String> sent = new ArrayList<>();
        // Records each listener call as its method name and arguments and returns null, so every
        // call the state makes shows up in order.
        OnManageGestureFragmentListener listener = (OnManageGestureFragmentListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnManageGestureFragmentListener.class},
                (proxy, method, args) -> {
                    sent.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        // Slot 2, area 3
        GestureState state = new GestureState(listener, 2, 3, "", true, 100, 0, 26);

        // An empty nickname keeps the button on save and sends nothing.
        state.setNickname("");
        assertEquals(GestureState.NICKNAME_SAVE, state.nicknameEditButtonText);
        assertTrue(sent.isEmpty());
        state.setNickname("Twirl");
        assertEquals(GestureState.NICKNAME_EDIT, state.nicknameEditButtonText);
        // The listener gets the area (3) before the slot (2), the reverse of the constructor
        // order.
        assertEquals(Collections.singletonList("saveNicknameToBand[3, 2, Twirl]"), sent);
    }

    @Test
    public void snoozeStaysWithinOneToThirtyMinutes() {
        String mac = "C0:FF:EE:00:00:09";
        SimulatedBand band = Bands.nearby(mac, "Keen");
        // The band needs a stored record for the address the state is given.
        BandAppDataHelper.INSTANCE.insertBandIfNotExists(mac, Constants.LEFT, "", true);
        DeviceDetailsState state = new DeviceDetailsState(
                new VibrationIntensity(Constants.BUZZ_DURATION_MID, Constants.BUZZ_INTENSITY_MID),
                RxBluetoothHolder.getInstance(RuntimeEnvironment.getApplication()), mac);

        // From 29 minutes, one step reaches the 30-minute top, and the next step is refused and
        // reports false.
        state.setSnoozeDurationInSeconds(29 * 60);
        assertTrue(state.increaseSnoozeDuration(1));
        assertFalse(state.increaseSnoozeDuration(1));
        assertEquals(30, state.getSnoozeDurationInMinutes());
        // From 2 minutes, one step reaches the 1-minute floor, and the next is refused.
        state.setSnoozeDurationInSeconds(2 * 60);
        assertTrue(state.decreaseSnoozeDuration(1));
        assertFalse(state.decreaseSnoozeDuration(1));
        assertEquals(1, state.getSnoozeDurationInMinutes());
        // The band ends up storing the last value set, 60 seconds; the write is asynchronous,
        // hence the wait.
        Bands.waitFor(() -> band.getSnoozeSeconds() == 60);
    }
}
