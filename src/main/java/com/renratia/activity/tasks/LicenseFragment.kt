/*
 * Runs the licence check once the host activity exists; the licensing library then calls back one
 * of allow, dontAllow or applicationError, and each reports a result through TaskFragment.report.
 */
package com.renratia.activity.tasks

import android.os.Bundle
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.renratia.Logging

/**
 * Asks the Play licensing service whether this install is licensed: LicenseComplete when it is,
 * Error otherwise.
 */
class LicenseFragment : TaskFragment(), LicenseCheckerCallback {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logging.logWarning(TAG, "Checking the licence")
        // The fragment itself is the callback, so the answer arrives later; if the fragment has
        // been detached by then, report finds no listener and the answer is dropped.
        LicenseChecker(requireContext()).checkAccess(this)
    }

    override fun allow(reason: Int) {
        Logging.logWarning(TAG, "Licensed")
        report(LicenseComplete())
    }

    override fun dontAllow(reason: Int) {
        report(Error("Not licensed, reason $reason"))
    }

    override fun applicationError(errorCode: Int) {
        report(Error("Licence check failed, error $errorCode"))
    }

    companion object {
        private const val TAG = "LicenseFragment"

        fun newInstance() = LicenseFragment()
    }
}
