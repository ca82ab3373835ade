/*
 * Maps pull-area ids to drawable and string resources by scanning Constants.PULL_AREAS, and checks
 * whether a byte array decodes as UTF-8.
 */
package com.talvilor.android;

import com.talvilor.android.database.dao.PullArea;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class PullAreaHelper {
    /**
     * Returns 0 when no area has the id, or when each matching area's type is neither HEAD nor
     * BODY; such a match does not stop the scan, so later entries are still checked.
     */
    public static int getAreaIcon(int pullAreaId) {
        for (PullArea pullArea: Constants.PULL_AREAS) {
            if (pullArea.getPullAreaId() == pullAreaId) {
                switch (pullArea.getPullAreaType()) {
                    case Constants.HEAD:
                        return R.drawable.ic_head;
                    case Constants.BODY:
                        return R.drawable.ic_body;
                }
            }
        }
        return 0;
    }

    public static int getAreaText(int pullAreaId) {
        for (PullArea pullArea: Constants.PULL_AREAS) {
            if (pullArea.getPullAreaId() == pullAreaId) {
                return pullArea.getPullAreaName();
            }
        }

        // Fallback text when no area has the id.
        return R.string.uninitialized;
    }

    /**
     * Returns true if the given byte array represents a valid UTF-8
     * encoded string.
     */
    public static boolean isValidUTF8(byte[] input)
    {
        // A new decoder reports malformed input by throwing, so a lone 0x80 continuation byte
        // gives false, while an empty array gives true.
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        try
        {
            decoder.decode(ByteBuffer.wrap(input));
            return true;
        }
        catch(CharacterCodingException e)
        {
            return false;
        }
    }
}
