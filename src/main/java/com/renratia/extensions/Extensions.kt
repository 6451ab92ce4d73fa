/*
 * Small helpers: a debuggable-flag test, an integer test for text, and a dialog that makes the
 * user pick the production or staging Firebase project.
 */
package com.renratia.extensions

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.appcompat.app.AlertDialog
import com.renratia.R

/** True in a debug build (the debuggable flag is set). */
fun Context.isDebugApp(): Boolean =
        applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/** True when the whole text is a number that fits an Int. */
fun String.isInteger(): Boolean = toIntOrNull() != null

/**
 * Asks whether the production or the staging Firebase project is to be used.
 */
fun alertFirebase(activity: Activity, prodCallback: () -> Unit, stagingCallback: () -> Unit) {
    // Not cancelable, so the dialog closes only through one of its two buttons and exactly one of
    // the two callbacks runs.
    AlertDialog.Builder(activity)
            .setTitle(R.string.firebase_project_title)
            .setCancelable(false)
            .setPositiveButton(R.string.firebase_project_production) { _, _ -> prodCallback() }
            .setNegativeButton(R.string.firebase_project_staging) { _, _ -> stagingCallback() }
            .show()
}
