/*
 * Empty class with no fields or methods, holding no state.
 */
package com.talvilor.android.services;

public class BluetoothServiceHolder {
}
