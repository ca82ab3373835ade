package com.talvilor.android.fragments;

/**
 * The {@link FragmentUpdateListener} interface is implemented by classes which want to be notified
 * of the need to update fragment.
 */
public interface FragmentUpdateListener {
    /**
     * Asks the fragment to refresh what it shows; an implementation may do nothing.
     */
    void updateFragment();
}
