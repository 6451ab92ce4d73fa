/*
 * Stand-in for the Play licensing service's answer (see LicenseChecker).
 */
package com.google.android.vending.licensing

interface LicenseCheckerCallback {
    fun allow(reason: Int)

    fun dontAllow(reason: Int)

    fun applicationError(errorCode: Int)
}
