package com.talvilor.android.helpers;

/**
 * Implemented by view holders that show when their row is being dragged or swiped.
 */
public interface DeviceItemTouchHelperViewHolder {
    /**
     * Called when a drag or swipe of the row starts.
     */
    void onItemSelected();

    /**
     * Called when the drag or swipe has ended and the row is back at rest.
     */
    void onItemClear();
}
