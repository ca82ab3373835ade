/*
 * Custom view that draws the whole-day hour strip from a list of 24 hour flags, which starts all
 * false, and scales it with AspectFit to the view's current size.
 */
package com.talvilor.android.paintcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GestureGraphView extends View {
    public GestureGraphView(Context context) {
        super(context);
        init(null, 0);
    }

    public GestureGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GestureGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Read by index 0 to 23 on each draw, so any list set here needs at least 24 non-null entries
     * or onDraw throws.
     */
    List<Boolean> hourDots;

    private void init(AttributeSet attrs, int defStyle) {
        hourDots = new ArrayList<Boolean>(24);
        while (hourDots.size() < 24) {
            hourDots.add(false);
        }
        targetFrame = new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Keeps the caller's list itself and does not invalidate, so the change shows only on the next
     * redraw.
     */
    public void setHourDots(List<Boolean> hourDots) {
        this.hourDots = hourDots;
    }

    RectF targetFrame;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //// Update target frame based on current view size
        targetFrame.right = getWidth();
        targetFrame.bottom = getHeight();
        
        //// Draw Whole Day Dot Chart
        GestureGraphStyleKit.
                drawWholeDay(canvas, targetFrame, GestureGraphStyleKit.ResizingBehavior.AspectFit,
                hourDots.get(0), hourDots.get(1), hourDots.get(2), hourDots.get(3),
                hourDots.get(4), hourDots.get(5), hourDots.get(6), hourDots.get(7),
                hourDots.get(8), hourDots.get(9), hourDots.get(10), hourDots.get(11),
                hourDots.get(12), hourDots.get(13), hourDots.get(14), hourDots.get(15),
                hourDots.get(16), hourDots.get(17), hourDots.get(18), hourDots.get(19),
                hourDots.get(20), hourDots.get(21), hourDots.get(22), hourDots.get(23));
    }
}
