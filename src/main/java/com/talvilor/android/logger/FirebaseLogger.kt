package com.talvilor.android.logger

import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timber tree that mirrors every log call into the Realtime Database under the node named by uid.
 */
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
        // Entries are grouped into one child per calendar day, keyed "yy_MM_dd".
        val sdf = SimpleDateFormat("yy_MM_dd", Locale.US).format(date)

        val sdf2 = SimpleDateFormat("HH.mm.ss.SSS", Locale.US).format(date)
        val refs = myRef.child(sdf)
        when (priority) {
            Log.ERROR -> {
                // Errors are stored under a fresh push key suffixed with "Error"
                val rt = refs.push()
                // The push ref is used only for its time-ordered key, so error entries still sort
                // chronologically with the others.
                val post = refs.child(rt.key + "" + "Error")
                post.setValue(LogData(sdf2, "E", "$tag:$message"))
            }
            else -> {
                val rt = refs.push()
                rt.setValue(LogData(sdf2, "I", "$tag:$message"))
            }
        }
    }
}
