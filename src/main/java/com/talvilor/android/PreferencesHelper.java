/*
 * Wraps one private SharedPreferences file in a single shared instance, with typed reads and
 * writes keyed by string. initialize must run before getInstance. String-set reads return copies,
 * or null for an absent key, and every set change writes a whole new set back under its key.
 */
package com.talvilor.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class PreferencesHelper {

    private static PreferencesHelper preferencesHelper;

    private SharedPreferences sharedPref;

    private PreferencesHelper(Context context) {
        sharedPref = context.getSharedPreferences(
                "habit_aware_pref", Context.MODE_PRIVATE);
    }

    /**
     * Does not create the instance on demand: before initialize it only logs a warning and returns
     * null.
     */
    public static PreferencesHelper getInstance() {
        if (preferencesHelper == null) {
            Timber.d("Please initialize the helper in your application class");
        }
        return preferencesHelper;
    }

    /**
     * Each call builds a new instance, replacing any earlier one.
     */
    static void initialize(Context context) {
        preferencesHelper = new PreferencesHelper(context);
        if (preferencesHelper.getStringSetInSharedPreferences("synced_devices") == null) {
            preferencesHelper.getStringSetInSharedPreferences("configured_devices");
        }
    }

    /**
     * stringSet must not be null, since its size is read for the log before anything is written;
     * commit writes synchronously, and its result is only logged.
     */
    public void saveStringSetInSharedPreferences(String key, Set<String> stringSet) {
        Timber.d("Saving preferences, key: " + key + " set count: " + stringSet.size());
        SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
        sharedPreferencesEditor.putStringSet(key, stringSet);
        boolean commitStatus = sharedPreferencesEditor.commit();
        Timber.d("The commit status: " + commitStatus);
    }

    /**
     * Returns a fresh HashSet, so callers may change it without touching the set held by
     * SharedPreferences; an absent key gives null, not an empty set.
     */
    public Set<String> getStringSetInSharedPreferences(String key) {
        Set<String> savedSet = sharedPref.getStringSet(key, null);
        if (savedSet != null) {
            return new HashSet<>(savedSet);
        }
        return null;
    }

    /**
     * An absent key counts as not containing the name, so this returns false.
     */
    public boolean checkIfStringInSet(String key, String deviceName) {
        Set<String> stringSet = getStringSetInSharedPreferences(key);
        return stringSet != null && stringSet.contains(deviceName);
    }

    public void saveBooleanInSharedPreferences(String key, boolean value) {
        Timber.d("Saving boolean preferences, key: " + key + " value: " + value);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
        sharedPreferencesEditor.putBoolean(key, value);
        // apply queues the write and returns at once, unlike the commit used when saving string
        // sets.
        sharedPreferencesEditor.apply();
    }

    public Boolean getBooleanInSharedPreferences(String key) {
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Does nothing when the key is absent; if the name is not in the set, the unchanged copy is
     * still written back.
     */
    public void deleteFromStringSet(String key, String deviceName) {
        Timber.d("Deleting from the string set, value: " + deviceName);
        Set<String> currentSet = sharedPref.getStringSet(key, null);
        if (currentSet != null) {
            // The stored set must not be modified in place, so work on a copy
            currentSet = new HashSet<>(currentSet);
            currentSet.remove(deviceName);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putStringSet(key, currentSet);
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * Stores an empty set rather than removing the key, so later reads return an empty set instead
     * of null; an absent key stays absent.
     */
    public void clearFromStringSet(String key) {
        Set<String> currentSet = sharedPref.getStringSet(key, null);
        if (currentSet != null) {
            currentSet = new HashSet<>(currentSet);
            currentSet.clear();
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            sharedPreferencesEditor.putStringSet(key, currentSet);
            sharedPreferencesEditor.apply();
        }
    }
}
