/*
 * Holds one gesture's time in a final field, set at construction and exposed through a single
 * getter.
 */
package com.talvilor.android.database.dao;

import java.util.Calendar;

public class Gesture {
    private final Calendar gestureTime;

    public Gesture(Calendar gestureTime) {
        this.gestureTime = gestureTime;
    }

    public Calendar getGestureTime() {
        return gestureTime;
    }
}
