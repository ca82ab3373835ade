/*
 * Plants a Timber tree that copies every log call into Firebase Realtime Database under the
 * reference named by uid, grouped by a per-day child key. Each entry gets its own push key, so
 * entries sort chronologically. Errors are stored with level "E", and every other priority with
 * "I".
 */
package com.talvilor.android.logger

import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FirebaseLogger(uid: String) : Timber.DebugTree() {
    val myRef: DatabaseReference
    var date: String

    init {
        val database = FirebaseDatabase.getInstance()
        myRef = database.getReference(uid)
        date = SimpleDateFormat("MM.dd.yy", Locale.US).format(Date())
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val date = Date()
        // The day key changes at local midnight, so each day's entries collect under a separate
        // child.
        val dayKey = SimpleDateFormat("yy_MM_dd", Locale.US).format(date)

        val logTime = SimpleDateFormat("HH.mm.ss.SSS", Locale.US).format(date)
        val dayRef = myRef.child(dayKey)
        when (priority) {
            Log.ERROR -> {
                // Errors are stored under a fresh push key suffixed with "Error"
                val pushRef = dayRef.push()
                // The push key is only used to build a unique, time-ordered name; the value is
                // written to the sibling "<key>Error", so error entries can be told apart by their
                // key.
                val errorRef = dayRef.child(pushRef.key + "Error")
                errorRef.setValue(LogData(logTime, "E", "$tag:$message"))
            }
            else -> {
                val pushRef = dayRef.push()
                pushRef.setValue(LogData(logTime, "I", "$tag:$message"))
            }
        }
    }
}
