/*
 * Keeps two streak lengths in public millisecond fields and reports each in whole hours.
 */
package com.talvilor.android.database.dao;

import java.util.concurrent.TimeUnit;

public class StreakData {

    public long longestStreakInMillis;
    public long currentStreakInMillis;

    /**
     * toHours truncates, so 7,199,999 ms gives 1, not 2.
     */
    public long getCurrentStreakInHours() {
        return TimeUnit.MILLISECONDS.toHours(currentStreakInMillis);
    }

    public long getLongestStreakInHours() {
        return TimeUnit.MILLISECONDS.toHours(longestStreakInMillis);
    }
}
