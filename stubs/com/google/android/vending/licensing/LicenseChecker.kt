/*
 * Stand-in for the Play licensing service, which no package registry serves and no machine here
 * reaches: it always refuses. Nothing makes it allow.
 */
package com.google.android.vending.licensing

import android.content.Context

class LicenseChecker(context: Context) {

    fun checkAccess(callback: LicenseCheckerCallback) {
        callback.dontAllow(NOT_LICENSED)
    }

    private companion object {
        const val NOT_LICENSED = 1
    }
}
