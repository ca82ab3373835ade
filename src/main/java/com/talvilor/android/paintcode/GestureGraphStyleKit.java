/*
 * Draws three vector figures onto an Android Canvas: a rounded progress bar, a single filled
 * circle used as an event mark, and a 24-slot day strip that places a mark over a rounded baseline
 * for every hour flag that is true. The day strip and the mark are laid out in fixed design units
 * (360x44 and 10x10). They are mapped into a caller's frame through resizingBehaviorApply, which
 * computes a destination rectangle from a ResizingBehavior; the canvas is then translated and
 * scaled to that rectangle. Each drawing method reuses Paint, Path and RectF objects held in its
 * own private static cache class, so calls mutate shared state and must not run concurrently.
 * drawWholeDay can nest drawEventMark calls because the two methods use separate caches.
 */
package com.talvilor.android.paintcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class GestureGraphStyleKit {

    //// Colors

    public static int customBlueColor = Color.argb(255, 42, 153, 191); //#2a99bf //(0.164706, 0.6, 0.74902)
    public static int diminishedBlueColor = PaintCodeColor.colorByApplyingHighlight(customBlueColor, 0.8f);
    public static int customGreenColor = Color.argb(255, 61, 175, 130); //#3DAF82 //(0.239216, 0.686275, 0.509804)
    public static int diminishedGreenColor = PaintCodeColor.colorByApplyingHighlight(customGreenColor, 0.8f);
    public static int customRedColor = Color.argb(255, 252, 136, 136); //#fc8888 //(0.988235, 0.533333, 0.533333)
    public static int diminishedRedColor = PaintCodeColor.colorByApplyingHighlight(customRedColor, 0.8f);
    public static int customLightBlueColor = Color.argb(255, 149, 204, 223); //#95ccdf //(0.584314, 0.8, 0.87451)
    /**
     * Holds a copy of the light blue int taken at class load, not a link to that field, so later
     * changes to customLightBlueColor are not reflected here.
     */
    public static int tableHeaderBackgroundColor = customLightBlueColor;
    /**
     * Same ARGB value as customGreenColor, but kept as a separate non-final field, so the two can
     * diverge if either is reassigned.
     */
    public static int customGreen = Color.argb(255, 61, 175, 130); //#3DAF82 //(0.239216, 0.686275, 0.509804)
    /**
     * customPurple and customLightPurple are read at draw time by drawEventMark and by the day
     * strip baseline, so reassigning them changes every later draw.
     */
    public static int customPurple = Color.argb(255, 179, 156, 200); // #b39cc8
    public static int customLightPurple = Color.argb(255, 241, 235, 248); // #f1ebf8

    //// Drawing Methods

    public static void drawProgressBar(Canvas canvas, int backgroundColor, int foregroundColor, float width, float height, float progress) {
        //// General Declarations
        final Paint paint = CacheForProgressBar.paint;

        // The foreground never gets shorter than the bar's height, so its rounded ends stay whole
        final float progressWidth = (width - height) * progress + height;
        // Worked example for progressWidth: width 200, height 20 and progress 0.5 give 180*0.5+20
        // = 110; progress 0 gives 20 (a circle) and progress 1 gives 200. progress is used as
        // given, so values outside 0 to 1 run past or fall short of the background. Using half the
        // height as the radius makes both ends full semicircles.
        final float cornerRadius = height / 2.f;

        //// Background Drawing
        final RectF backgroundRect = CacheForProgressBar.backgroundRect;
        // Both shapes start at the canvas origin, so callers position the bar by translating the
        // canvas first; this method neither saves nor restores canvas state.
        backgroundRect.set(0.f, 0.f, width, height);

        final Path backgroundPath = CacheForProgressBar.backgroundPath;
        // The cached Path is reset before a shape is added, otherwise shapes from earlier calls
        // would accumulate in it and be drawn again.
        backgroundPath.reset();
        backgroundPath.addRoundRect(backgroundRect, cornerRadius, cornerRadius, Path.Direction.CW);

        // The shared Paint is reset and fully reconfigured before each fill, so no setting from a
        // previous draw carries over.
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawPath(backgroundPath, paint);

        //// Foreground Drawing
        final RectF foregroundRect = CacheForProgressBar.foregroundRect;
        foregroundRect.set(0.f, 0.f, progressWidth, height);

        final Path foregroundPath = CacheForProgressBar.foregroundPath;
        foregroundPath.reset();
        foregroundPath.addRoundRect(foregroundRect, cornerRadius, cornerRadius, Path.Direction.CW);

        // The foreground is painted after the background so that it covers the left part of the
        // track.
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(foregroundColor);
        canvas.drawPath(foregroundPath, paint);
    }

    /**
     * Draws the strip at its design size of 360x44 at the canvas origin. This frame equals the
     * cached original frame, so resizingBehaviorApply copies it and the scale becomes 1 on both
     * axes.
     */
    public static void drawWholeDay(Canvas canvas, boolean hour0Dot, boolean hour1Dot, boolean hour2Dot, boolean hour3Dot, boolean hour4Dot, boolean hour5Dot, boolean hour6Dot, boolean hour7Dot, boolean hour8Dot, boolean hour9Dot, boolean hour10Dot, boolean hour11Dot, boolean hour12Dot, boolean hour13Dot, boolean hour14Dot, boolean hour15Dot, boolean hour16Dot, boolean hour17Dot, boolean hour18Dot, boolean hour19Dot, boolean hour20Dot, boolean hour21Dot, boolean hour22Dot, boolean hour23Dot) {
        drawWholeDay(canvas, new RectF(0, 0, 360, 44), ResizingBehavior.AspectFit, hour0Dot, hour1Dot, hour2Dot, hour3Dot, hour4Dot, hour5Dot, hour6Dot, hour7Dot, hour8Dot, hour9Dot, hour10Dot, hour11Dot, hour12Dot, hour13Dot, hour14Dot, hour15Dot, hour16Dot, hour17Dot, hour18Dot, hour19Dot, hour20Dot, hour21Dot, hour22Dot, hour23Dot);
    }

    /**
     * Draws the baseline, then a mark in the slot of each true flag, fitted into targetFrame
     * according to resizing. The save at the start pairs with the final restore, so the caller's
     * canvas transform is left as it was.
     */
    public static void drawWholeDay(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, boolean hour0Dot, boolean hour1Dot, boolean hour2Dot, boolean hour3Dot, boolean hour4Dot, boolean hour5Dot, boolean hour6Dot, boolean hour7Dot, boolean hour8Dot, boolean hour9Dot, boolean hour10Dot, boolean hour11Dot, boolean hour12Dot, boolean hour13Dot, boolean hour14Dot, boolean hour15Dot, boolean hour16Dot, boolean hour17Dot, boolean hour18Dot, boolean hour19Dot, boolean hour20Dot, boolean hour21Dot, boolean hour22Dot, boolean hour23Dot) {
        //// General Declarations
        final Paint paint = CacheForWholeDay.paint;

        //// Resize to Target Frame
        canvas.save();
        final RectF resize_originalFrame = CacheForWholeDay.originalFrame;
        final RectF resize_resizedFrame = CacheForWholeDay.resizedFrame;
        // Fills resizedFrame from the 360x44 design frame and the target. For AspectFit into a
        // 720x200 target this is 720x88, centered vertically with its top at 56.
        resizingBehaviorApply(resizing, resize_originalFrame, targetFrame, resize_resizedFrame);
        canvas.translate(resize_resizedFrame.left, resize_resizedFrame.top);
        // Dividing by the design size maps design units into the resized frame; the 720x88 case
        // gives a scale of 2 on both axes. These divisors must match the cached originalFrame.
        canvas.scale(resize_resizedFrame.width() / 360, resize_resizedFrame.height() / 44);

        //// GestureGraph baseLine Drawing
        final RectF baselineRect = CacheForWholeDay.baselineRect;
        // The baseline spans the full design width as a 12-unit band from y 16 to 28 with corner
        // radius 4. All hour slots share this same vertical band.
        baselineRect.set(0.f, 16.f, 360.f, 28.f);

        final Path gestuerGraphBaselinePath = CacheForWholeDay.baselinePath;
        gestuerGraphBaselinePath.reset();
        gestuerGraphBaselinePath.addRoundRect(baselineRect, 4, 4, Path.Direction.CW);

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(customLightPurple);
        canvas.drawPath(gestuerGraphBaselinePath, paint);

        //// Hour0
        RectF hourRect;
        // Hour slot i starts at x = 2 + 15*i and is 12 units wide, so slots sit 3 units apart and
        // hour 23 ends at 359, inside the 360-unit width.
        RectF hourTargetRect;
        if (hour0Dot) {
            hourRect = CacheForWholeDay.hour0Rect;
            hourRect.set(2.f, 16.f, 14.f, 28.f);

            // Save, clip and translate turn the slot into a local frame whose origin is its
            // top-left corner; the clip keeps the mark from drawing outside its 12x12 slot.
            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour0TargetRect;
            // The target is the slot size at the local origin, so Stretch scales the 10x10 mark by
            // 1.2 on each axis to fill the slot exactly.
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            // Restore undoes the clip and the translation, so the next slot is placed in whole-day
            // design units again.
            canvas.restore();
        }

        //// Hour1
        if (hour1Dot) {
            hourRect = CacheForWholeDay.hour1Rect;
            // Hour 1 slot: 2 + 15*1 = 17, ending 12 units later at 29.
            hourRect.set(17.f, 16.f, 29.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour1TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour2
        if (hour2Dot) {
            hourRect = CacheForWholeDay.hour2Rect;
            // Hour 2 slot: 2 + 15*2 = 32 to 44.
            hourRect.set(32.f, 16.f, 44.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour2TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour3
        if (hour3Dot) {
            hourRect = CacheForWholeDay.hour3Rect;
            hourRect.set(47.f, 16.f, 59.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour3TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour4
        if (hour4Dot) {
            hourRect = CacheForWholeDay.hour4Rect;
            hourRect.set(62.f, 16.f, 74.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour4TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour5
        if (hour5Dot) {
            hourRect = CacheForWholeDay.hour5Rect;
            // Hour 5 slot: 2 + 15*5 = 77 to 89.
            hourRect.set(77.f, 16.f, 89.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour5TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour6
        if (hour6Dot) {
            hourRect = CacheForWholeDay.hour6Rect;
            hourRect.set(92.f, 16.f, 104.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour6TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour7
        if (hour7Dot) {
            hourRect = CacheForWholeDay.hour7Rect;
            hourRect.set(107.f, 16.f, 119.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour7TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour8
        if (hour8Dot) {
            hourRect = CacheForWholeDay.hour8Rect;
            hourRect.set(122.f, 16.f, 134.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour8TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour9
        if (hour9Dot) {
            hourRect = CacheForWholeDay.hour9Rect;
            hourRect.set(137.f, 16.f, 149.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour9TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour10
        if (hour10Dot) {
            hourRect = CacheForWholeDay.hour10Rect;
            // Hour 10 slot: 2 + 15*10 = 152 to 164.
            hourRect.set(152.f, 16.f, 164.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour10TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour11
        if (hour11Dot) {
            hourRect = CacheForWholeDay.hour11Rect;
            hourRect.set(167.f, 16.f, 179.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour11TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour12
        if (hour12Dot) {
            hourRect = CacheForWholeDay.hour12Rect;
            // Hour 12 slot: 2 + 15*12 = 182 to 194, just right of the 180 midpoint.
            hourRect.set(182.f, 16.f, 194.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour12TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour13
        if (hour13Dot) {
            hourRect = CacheForWholeDay.hour13Rect;
            hourRect.set(197.f, 16.f, 209.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour13TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour14
        if (hour14Dot) {
            hourRect = CacheForWholeDay.hour14Rect;
            hourRect.set(212.f, 16.f, 224.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour14TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour15
        if (hour15Dot) {
            hourRect = CacheForWholeDay.hour15Rect;
            // Hour 15 slot: 2 + 15*15 = 227 to 239.
            hourRect.set(227.f, 16.f, 239.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour15TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour16
        if (hour16Dot) {
            hourRect = CacheForWholeDay.hour16Rect;
            hourRect.set(242.f, 16.f, 254.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour16TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour17
        if (hour17Dot) {
            hourRect = CacheForWholeDay.hour17Rect;
            hourRect.set(257.f, 16.f, 269.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour17TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour18
        if (hour18Dot) {
            hourRect = CacheForWholeDay.hour18Rect;
            // Hour 18 slot: 2 + 15*18 = 272 to 284.
            hourRect.set(272.f, 16.f, 284.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour18TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour19
        if (hour19Dot) {
            hourRect = CacheForWholeDay.hour19Rect;
            hourRect.set(287.f, 16.f, 299.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour19TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour20
        if (hour20Dot) {
            hourRect = CacheForWholeDay.hour20Rect;
            hourRect.set(302.f, 16.f, 314.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour20TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour21
        if (hour21Dot) {
            hourRect = CacheForWholeDay.hour21Rect;
            // Hour 21 slot: 2 + 15*21 = 317 to 329.
            hourRect.set(317.f, 16.f, 329.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour21TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour22
        if (hour22Dot) {
            hourRect = CacheForWholeDay.hour22Rect;
            hourRect.set(332.f, 16.f, 344.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour22TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        //// Hour23
        if (hour23Dot) {
            hourRect = CacheForWholeDay.hour23Rect;
            // Hour 23 slot: 2 + 15*23 = 347 to 359, the last slot, one unit short of the right
            // edge.
            hourRect.set(347.f, 16.f, 359.f, 28.f);

            canvas.save();
            canvas.clipRect(hourRect);
            canvas.translate(hourRect.left, hourRect.top);
            hourTargetRect = CacheForWholeDay.hour23TargetRect;
            hourTargetRect.set(0, 0, hourRect.width(), hourRect.height());
            drawEventMark(canvas, hourTargetRect, ResizingBehavior.Stretch);
            canvas.restore();
        }

        // Matches the save at the start of the method, undoing the resize transform after all 24
        // slots have been handled.
        canvas.restore();
    }

    /**
     * Draws the mark at its 10x10 design size at the canvas origin; this frame equals the cached
     * original, so no scaling happens.
     */
    public static void drawEventMark(Canvas canvas) {
        drawEventMark(canvas, new RectF(0, 0, 10, 10), ResizingBehavior.AspectFit);
    }

    /**
     * Draws a filled customPurple circle scaled into targetFrame. Like drawWholeDay, it saves
     * first and restores at the end, leaving the caller's transform unchanged.
     */
    public static void drawEventMark(Canvas canvas, RectF targetFrame, ResizingBehavior resizing) {
        //// General Declarations
        final Paint paint = CacheForEventMark.paint;

        //// Resize to Target Frame
        canvas.save();
        final RectF resize_originalFrame = CacheForEventMark.originalFrame;
        final RectF resize_resizedFrame = CacheForEventMark.resizedFrame;
        resizingBehaviorApply(resizing, resize_originalFrame, targetFrame, resize_resizedFrame);
        canvas.translate(resize_resizedFrame.left, resize_resizedFrame.top);
        // The divisors equal the 10x10 design frame; with the 12x12 Stretch target passed from the
        // day strip, this scales by 1.2 on each axis.
        canvas.scale(resize_resizedFrame.width() / 10, resize_resizedFrame.height() / 10);

        //// evenMarker Drawing
        final RectF evenCircleRect = CacheForEventMark.eventCircleRect;
        // The oval fills the whole design frame, so after scaling the circle's width and height
        // equal those of the resized frame.
        evenCircleRect.set(0.f, 0.f, 10.f, 10.f);

        final Path evenCirclePath = CacheForEventMark.eventCirclePath;
        evenCirclePath.reset();
        evenCirclePath.addOval(evenCircleRect, Path.Direction.CW);

        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(customPurple);
        canvas.drawPath(evenCirclePath, paint);

        canvas.restore();
    }


    //// Resizing Behavior Apply

    public static void resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target, RectF dest) {
        // When the target equals rect or is null, dest becomes a copy of rect and no scale is
        // computed.
        if ((rect.equals(target)) || (target == null)) {
            dest.set(rect);
            return;
        }

        if (behavior == ResizingBehavior.Stretch) {
            // Stretch ignores proportions and takes the target as it is, so the x and y scales
            // applied afterwards can differ.
            dest.set(target);
            return;
        }

        // These are the ratios of target size to design size on each axis. abs keeps them positive
        // for rectangles with inverted edges. rect needs non-zero width and height for the ratios
        // to be finite.
        final float xRatio = Math.abs(target.width() / rect.width());
        final float yRatio = Math.abs(target.height() / rect.height());
        float scale = 0f;

        // Center keeps the design size. AspectFit takes the smaller ratio so all content stays
        // visible. AspectFill takes the larger ratio so the target is fully covered and content
        // may extend past it.
        switch (behavior) {
            case Center:
                scale = 1f;
                break;
            case AspectFit:
                scale = Math.min(xRatio, yRatio);
                break;
            case AspectFill:
                scale = Math.max(xRatio, yRatio);
                break;
            default:
                break;
        }

        // The scaled size is centered on the target. Example with rect 360x44 and target
        // 0,0,720,200: AspectFit scale 2 gives 720x88 at top 56; AspectFill scale about 4.55 gives
        // about 1636x200 with left near -458; Center gives 360x44 at left 180, top 78.
        final float newWidth = Math.abs(rect.width() * scale);
        final float newHeight = Math.abs(rect.height() * scale);
        dest.set(
                target.centerX() - newWidth / 2,
                target.centerY() - newHeight / 2,
                target.centerX() + newWidth / 2,
                target.centerY() + newHeight / 2
        );
    }


    //// ResizingBehavior

    public enum ResizingBehavior {
        AspectFit, //!< The content is proportionally resized to fit into the target rectangle.
        AspectFill, //!< The content is proportionally resized to completely fill the target rectangle.
        Stretch, //!< The content is stretched to match the entire target rectangle.
        Center, //!< The content is centered in the target rectangle, but it is NOT resized.

    }

    /**
     * Objects reused by every drawEventMark call. originalFrame holds the 10x10 design size that
     * the scale step divides by, and the two must stay equal.
     */
    private static class CacheForEventMark
    {
        //// General Declarations
        private static Paint paint = new Paint();

        //// Cache for Resize to Target Frame
        private static RectF originalFrame = new RectF(0, 0, 10, 10);
        /**
         * Output slot that resizingBehaviorApply overwrites on each call.
         */
        private static RectF resizedFrame = new RectF();

        //// Cache for Draw Method Specifc variables
        private static RectF eventCircleRect = new RectF();
        private static Path eventCirclePath = new Path();
    }

    /**
     * Objects reused by every drawProgressBar call. None of them keeps meaning between calls,
     * since each is reset or set before use.
     */
    private static class CacheForProgressBar
    {
        //// General Declarations
        private static Paint paint = new Paint();

        //// Cache for Drawing
        private static RectF backgroundRect = new RectF();
        private static Path backgroundPath = new Path();
        private static RectF foregroundRect = new RectF();
        private static Path foregroundPath = new Path();
    }

    /**
     * Objects reused by drawWholeDay. originalFrame is the 360x44 design size and must agree with
     * the divisors in the scale step.
     */
    private static class CacheForWholeDay
    {
        //// General Declarations
        private static Paint paint = new Paint();

        //// Cache for Resize to Target Frame
        private static RectF originalFrame = new RectF(0, 0, 360, 44);
        private static RectF resizedFrame = new RectF();

        //// Cache for Draw Method Specifc variables
        private static RectF baselineRect = new RectF();
        private static Path baselinePath = new Path();

        /**
         * One slot rectangle and one local target rectangle per hour; each pair is used only by
         * the block for its own hour.
         */
        private static RectF hour0Rect = new RectF();
        private static RectF hour0TargetRect = new RectF();
        private static RectF hour1Rect = new RectF();
        private static RectF hour1TargetRect = new RectF();
        private static RectF hour2Rect = new RectF();
        private static RectF hour2TargetRect = new RectF();
        private static RectF hour3Rect = new RectF();
        private static RectF hour3TargetRect = new RectF();
        private static RectF hour4Rect = new RectF();
        private static RectF hour4TargetRect = new RectF();
        private static RectF hour5Rect = new RectF();
        private static RectF hour5TargetRect = new RectF();
        private static RectF hour6Rect = new RectF();
        private static RectF hour6TargetRect = new RectF();
        private static RectF hour7Rect = new RectF();
        private static RectF hour7TargetRect = new RectF();
        private static RectF hour8Rect = new RectF();
        private static RectF hour8TargetRect = new RectF();
        private static RectF hour9Rect = new RectF();
        private static RectF hour9TargetRect = new RectF();
        private static RectF hour10Rect = new RectF();
        private static RectF hour10TargetRect = new RectF();
        private static RectF hour11Rect = new RectF();
        private static RectF hour11TargetRect = new RectF();
        private static RectF hour12Rect = new RectF();
        private static RectF hour12TargetRect = new RectF();
        private static RectF hour13Rect = new RectF();
        private static RectF hour13TargetRect = new RectF();
        private static RectF hour14Rect = new RectF();
        private static RectF hour14TargetRect = new RectF();
        private static RectF hour15Rect = new RectF();
        private static RectF hour15TargetRect = new RectF();
        private static RectF hour16Rect = new RectF();
        private static RectF hour16TargetRect = new RectF();
        private static RectF hour17Rect = new RectF();
        private static RectF hour17TargetRect = new RectF();
        private static RectF hour18Rect = new RectF();
        private static RectF hour18TargetRect = new RectF();
        private static RectF hour19Rect = new RectF();
        private static RectF hour19TargetRect = new RectF();
        private static RectF hour20Rect = new RectF();
        private static RectF hour20TargetRect = new RectF();
        private static RectF hour21Rect = new RectF();
        private static RectF hour21TargetRect = new RectF();
        private static RectF hour22Rect = new RectF();
        private static RectF hour22TargetRect = new RectF();
        private static RectF hour23Rect = new RectF();
        private static RectF hour23TargetRect = new RectF();
    }
}
