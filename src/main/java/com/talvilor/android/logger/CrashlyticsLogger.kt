package com.talvilor.android.logger

import com.crashlytics.android.Crashlytics
import timber.log.Timber

/**
 * Timber tree that hands every log line to Crashlytics, and every throwable to it as an exception.
 */
class CrashlyticsLogger : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Crashlytics.log(priority, tag, message)
        if (t != null) {
            Crashlytics.logException(t)
        }
    }
}
