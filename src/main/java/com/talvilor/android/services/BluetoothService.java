/*
 * Marker interface with no methods, implemented by both service classes.
 */
package com.talvilor.android.services;

public interface BluetoothService {
}
