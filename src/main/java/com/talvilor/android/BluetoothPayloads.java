/*
 * Static builders for fixed-length command byte arrays; most begin with a one-byte command value
 * followed by that command's arguments. Each method allocates its buffer, writes the fields in
 * order and returns the whole backing array, so any byte it never writes stays zero. Small
 * arguments pass through Byte.parseByte(String.valueOf(...)), which throws NumberFormatException
 * for values outside -128..127. Multi-byte fields come from separate default-order buffers, so
 * they land big-endian even though the outer buffer is set to little-endian. The methods share no
 * state and can be called in any order.
 */
package com.talvilor.android;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class BluetoothPayloads {

    /**
     * Writes command 1 and then the gesture id; an id such as 200 is out of byte range and makes
     * Byte.parseByte throw rather than wrap.
     */
    public static byte[] startTrainingPayload(int gestureId) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(Byte.parseByte("1"));
        buffer.put(Byte.parseByte(String.valueOf(gestureId)));
        return buffer.array();
    }

    /**
     * The first byte is 2 when isEnabled is true and 3 otherwise, and the configuration number
     * follows as one byte.
     */
    public static byte[] getChangeGestureStatePayload(int configuration, boolean isEnabled) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (isEnabled) {
            buffer.put(Byte.parseByte("2"));
        } else {
            buffer.put(Byte.parseByte("3"));
        }
        buffer.put(Byte.parseByte(String.valueOf(configuration)));
        return buffer.array();
    }

    /**
     * Payload for the band data: the hand code is parsed from the given string,
     * followed by the throttle duration and the throttle count
     */
    public static byte[] getExtraBandDataPayload(String bandHand, int throttleDuration, int throttleCount) {
        // Unlike the other builders, no fixed command byte is written here, so the array is
        // exactly hand, throttle duration, throttle count, and each value must parse as a signed
        // byte.
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // bandHand must be a decimal string in byte range; null or non-numeric text throws
        // NumberFormatException.
        buffer.put(Byte.parseByte(bandHand));
        buffer.put(Byte.parseByte(String.valueOf(throttleDuration)));
        buffer.put(Byte.parseByte(String.valueOf(throttleCount)));
        return buffer.array();
    }

    /**
     * Returns the single byte 8, with no arguments.
     */
    public static byte[] getGestureInfoPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(Byte.parseByte("8"));
        return buffer.array();
    }

    /**
     * Seven bytes: command 4, pull area, a 0 byte, then gravity as four big-endian bytes from the
     * inner buffer; gravity 300 gives 04, area, 00, 00 00 01 2C.
     */
    public static byte[] getSetGestureGravityPayload(int pullArea, int gravity) {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 4);
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        buffer.put((byte) 0);
        buffer.put(ByteBuffer.allocate(4).putInt(gravity).array());
        return buffer.array();
    }

    /**
     * Same layout as the gravity payload, but with 2 in the third byte and the motion rounded up
     * by getMotionValue first, so motion 35 is sent as 00 00 00 32.
     */
    public static byte[] getSetGestureMotionPayload(int pullArea, int motion) {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 4);
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        buffer.put((byte) 2);
        buffer.put(ByteBuffer.allocate(4).putInt(getMotionValue(motion)).array());
        return buffer.array();
    }

    /**
     * Same seven-byte layout; the third byte is 1 when isOn is true and 0 otherwise, followed by
     * the tolerance as four big-endian bytes.
     */
    public static byte[] getSetGestureTolerancePayload(int pullArea, int tolerance, boolean isOn) {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 4);
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        if (isOn) {
            buffer.put((byte) 1);
        } else {
            buffer.put((byte) 0);
        }
        buffer.put(ByteBuffer.allocate(4).putInt(tolerance).array());
        return buffer.array();
    }

    /**
     * Command 6, then the duration as two big-endian bytes (350 gives 01 5E), then the strength,
     * which must stay within -128..127.
     */
    public static byte[] getBuzzPayload(short duration, int strength) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 6);
        buffer.put(ByteBuffer.allocate(2).putShort(duration).array());
        buffer.put(Byte.parseByte(String.valueOf(strength)));
        return buffer.array();
    }

    /**
     * Command 12 plus the time as four big-endian bytes; the (int) cast keeps only the low 32
     * bits, so values beyond the int range are truncated, not rejected.
     */
    public static byte[] getCurrentTimePayload(long time) {
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 12);
        buffer.put(ByteBuffer.allocate(4).putInt((int) time).array());
        return buffer.array();
    }

    public static byte[] getGestureConfigurationPayload(int pullArea) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 15);
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        return buffer.array();
    }

    /**
     * Command 14, the pull area, then a constant 1 byte.
     */
    public static byte[] getDeleteGesturePayload(int pullArea) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 14);
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        buffer.put((byte) 1);
        return buffer.array();
    }

    public static byte[] getGestureGravityPayload(int pullArea) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 16);  //command value
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        buffer.put((byte) 0);   //0 for gravity
        return buffer.array();
    }

    public static byte[] getGestureMotionPayload(int pullArea) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 16);  //command value
        buffer.put(Byte.parseByte(String.valueOf(pullArea)));
        buffer.put((byte) 1);   //1 for motion
        return buffer.array();
    }

    /**
     * Two bytes are allocated but only the command is written, so the result is always 17 followed
     * by 0.
     */
    public static byte[] getAbortGesturePayload() {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 17); //command value
        return buffer.array();
    }

    /**
     * gestureId is boxed: a null one becomes the text "null", which Byte.parseByte rejects with
     * NumberFormatException.
     */
    public static byte[] getGestureExtraInfoPayload(Integer gestureId) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 19); //command value
        buffer.put(Byte.parseByte(String.valueOf(gestureId)));
        return buffer.array();
    }

    /**
     * Builds the payload that saves gesture data to the band
     */
    public static byte[] getSaveGestureExtraDataPayload(int pullAreaIndex, int pullAreaId, String nickname) {
        // Three header bytes leave 15 bytes for data. A longer UTF-8 encoding throws
        // BufferOverflowException, a shorter one is padded with zeros, and a null nickname throws
        // NullPointerException.
        ByteBuffer buffer = ByteBuffer.allocate(18);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 20); //command value
        // Index and id are written as two separate bytes, in this order, before the nickname.
        buffer.put(Byte.parseByte(String.valueOf(pullAreaIndex)));
        buffer.put(Byte.parseByte(String.valueOf(pullAreaId)));
        // The catch only prints the trace, so on that path the array holds the three header bytes
        // and zeros after them.
        try {
            buffer.put(nickname.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buffer.array();
    }

    public static byte[] getVibrationIntensityPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 21); //command value
        return buffer.array();
    }

    /**
     * Same layout as getBuzzPayload with command 22: two big-endian duration bytes, then one value
     * byte.
     */
    public static byte[] getSetVibrationSettingsPayload(short duration, int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 22); //command value
        buffer.put(ByteBuffer.allocate(2).putShort(duration).array());
        buffer.put(Byte.parseByte(String.valueOf(value)));
        return buffer.array();
    }

    public static byte[] getGetSnoozeDurationPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 23); //command value
        return buffer.array();
    }

    /**
     * Command 24 followed by the duration as two big-endian bytes, e.g. 30 gives 18 00 1E.
     */
    public static byte[] getSetSnoozeDurationPayload(short duration) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 24); //command value
        buffer.put(ByteBuffer.allocate(2).putShort(duration).array());
        return buffer.array();
    }

    /**
     * Command 48 with a fixed 0 byte.
     */
    public static byte[] getBandLogDataPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 48); //command value
        buffer.put((byte) 0);
        return buffer.array();
    }

    /**
     * Command 49, a 0 byte, then a four-byte big-endian count of seconds since the epoch.
     */
    public static byte[] getDeleteBandLogDataPayload(Date oldestLogDate) {
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 49); //command value
        buffer.put((byte) 0);

        // Calendar uses the default time zone; only the minute field is cleared, e.g. 10:37:12
        // becomes 10:00:12, and dividing the millisecond time by 1000 then drops the milliseconds.
        Calendar c = Calendar.getInstance();
        c.setTime(oldestLogDate);
        c.set(Calendar.MINUTE, 0);
        int time = (int) (c.getTime().getTime() / 1000);
        buffer.put(ByteBuffer.allocate(4).putInt(time).array());
        return buffer.array();
    }

    /**
     * Rounds motion up to the next of the steps 20, 50, 100, 150 or 250: 35 gives 50, 151 gives
     * 250, and any value at or below 20, negatives included, gives 20.
     */
    private static int getMotionValue(int motion) {
        if (motion <= 20) {
            return 20;
        } else if (motion <= 50) {
            return 50;
        } else if (motion <= 100) {
            return 100;
        } else if (motion <= 150) {
            return 150;
        } else {
            return 250;
        }
    }
}
