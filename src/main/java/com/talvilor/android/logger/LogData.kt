/*
 * One stored log record; the no-argument constructor lets Firebase map records back.
 */
package com.talvilor.android.logger

data class LogData(val t: String, val p: String, val m: String) {
    constructor(): this("", "", "")
}
