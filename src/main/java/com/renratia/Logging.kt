/*
 * Prints to the Android log: warnings and errors always, and debug messages only after
 * enableDebugging has been called, since the flag starts false and nothing here sets it back.
 */
package com.renratia

import android.util.Log

/**
 * The app's log. Debug messages are printed only once debugging is enabled (debug builds).
 */
object Logging {

    private var debugging = false

    @JvmStatic
    fun enableDebugging() {
        debugging = true
    }

    @JvmStatic
    fun isDebuggingEnabled(): Boolean = debugging

    @JvmStatic
    fun log(tag: String, msg: String) {
        if (debugging) {
            Log.d(tag, msg)
        }
    }

    @JvmStatic
    fun logWarning(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
