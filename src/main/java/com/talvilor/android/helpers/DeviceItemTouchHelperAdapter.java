package com.talvilor.android.helpers;

/**
 * Implemented by adapters whose rows can be swiped away through DeviceItemTouchHelperCallback.
 */
public interface DeviceItemTouchHelperAdapter {
    /**
     * Called when the row at position has been swiped away.
     */
    void onItemDismiss(int position);
}
