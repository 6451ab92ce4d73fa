/*
 * Checks for the main expansion file once the host activity exists and reports the outcome through
 * TaskFragment.report, which reaches the activity's OnFragmentResultListener.
 */
package com.renratia.activity.tasks

import android.os.Bundle
import com.renratia.Logging
import java.io.File

/**
 * Reports ExpansionComplete when the main expansion file is in the app's OBB folder, else Error.
 */
class ExpansionFragment : TaskFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = requireContext()
        @Suppress("DEPRECATION")
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        // The name is main.<versionCode>.<package>.obb, so with version code 1 and package
        // com.renratia it is main.1.com.renratia.obb under the OBB folder, the path LaunchTest
        // writes.
        val mainFile = File(context.obbDir, "main.$versionCode.${context.packageName}.obb")
        if (mainFile.exists()) {
            Logging.log(TAG, "Found ${mainFile.path}")
            report(ExpansionComplete())
        } else {
            report(Error("Expansion file missing: ${mainFile.path}"))
        }
    }

    companion object {
        private const val TAG = "ExpansionFragment"

        fun newInstance() = ExpansionFragment()
    }
}
