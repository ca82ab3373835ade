package com.talvilor.android.paintcode;

import android.graphics.Color;

/**
 * Colour helpers for the PaintCode drawing code.
 */
public class PaintCodeColor {

    /**
     * Blends the colour toward white by amount (0 keeps it, 1 gives white); alpha is kept.
     */
    public static int colorByApplyingHighlight(int color, float amount) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * amount),
                Math.round(Color.green(color) + (255 - Color.green(color)) * amount),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * amount));
    }
}
