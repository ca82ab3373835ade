/*
 * Declares an empty class with no fields or methods.
 */
package com.talvilor.android;

public class TalviLorEventBus {
}
