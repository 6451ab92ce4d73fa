/*
 * Runs one full app launch outside the test suite and prints what happened. main passes its
 * arguments through a system property into a JUnit run of run. run parses them, starts the
 * process, optionally installs the Play Store, launches, answers the permission dialog and
 * optionally delivers LicenseComplete. It then prints the started activity or the final step, the
 * player prefs, remote config and the referrer result, and the exit code is 0 only when run
 * succeeded.
 */
package com.renratia.start

import android.os.Bundle
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.referrerbridge.GPInstallReferrer
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.ResourceUtil
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric as Android would (see README, "Start"). Not a test: main runs
 * it in a Robolectric sandbox. Arguments:
 *   --es NAME VALUE      a string launch extra (automatedtest, ipaddress, port, deviceid)
 *   --ez NAME true|false a boolean launch extra (ARGS_SKIP_INIT)
 *   --deny               refuse the permission dialog
 *   --referrer TEXT      install the Play Store, whose install-referrer service answers TEXT
 *   --after-licence      hand a LicenseComplete to the activity after the launch
 *   --expansion present|missing  with --after-licence: USES_APK_EXPANSION on, the file there or not
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        // Arguments arrive joined by newlines in the start.args property, so an argument
        // containing a newline would be split; empty pieces, including those from no arguments at
        // all, are dropped.
        val args = System.getProperty(ARGS).orEmpty().split('\n').filter { it.isNotEmpty() }.iterator()
        val extras = Bundle()
        var grant = true
        var referrer: String? = null
        var afterLicence = false
        var expansion: String? = null
        while (args.hasNext()) {
            // Option values are read with args.next in argument order, name before value; a flag
            // missing its value throws NoSuchElementException and an unknown flag throws
            // IllegalArgumentException, either of which fails the run with exit code 1.
            when (val arg = args.next()) {
                "--es" -> extras.putString(args.next(), args.next())
                "--ez" -> extras.putBoolean(args.next(), args.next().toBoolean())
                "--deny" -> grant = false
                "--referrer" -> referrer = args.next()
                "--after-licence" -> afterLicence = true
                "--expansion" -> expansion = args.next()
                else -> throw IllegalArgumentException("unknown argument $arg")
            }
        }
        val app = Host.app
        // Log lines, including the app's, go to standard output between the -- lines.
        ShadowLog.stream = System.out
        Host.startProcess()
        referrer?.let {
            // The click is placed a minute before the install, both in whole seconds.
            val now = System.currentTimeMillis() / 1000
            Host.installPlayStore(it, now - 60, now)
        }
        println("-- launching ${app.packageName} from its launcher intent with extras $extras")
        val activity = Host.launch(extras).get()
        // Only a launch that opened the dialog gets an answer, so with the permission already held
        // --deny has no effect.
        if (shadowOf(activity).lastRequestedPermission != null) {
            println("-- answering the permission dialog: ${if (grant) "allow" else "deny"}")
            Host.answerPermissions(activity, grant)
        }
        if (afterLicence) {
            if (expansion != null) {
                // Set before LicenseComplete is handed over, as in LaunchTest.
                TocaConfiguration.USES_APK_EXPANSION = true
                // longVersionCode gives the same number that ExpansionFragment reads through
                // versionCode whenever the version code fits in 32 bits, so the file names match.
                val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                val file = File(app.obbDir, "main.$versionCode.${app.packageName}.obb")
                // missing, or any word other than present, leaves the file unwritten.
                if (expansion == "present") file.writeText("expansion")
                println("-- USES_APK_EXPANSION on, ${file.path} ${if (file.exists()) "present" else "missing"}")
            }
            println("-- handing LicenseComplete to the activity")
            activity.onFragmentComplete(LicenseComplete())
            Host.idle()
        }
        // A started game means the flow went through; otherwise the activity's current step shows
        // where it stopped.
        val started = Host.startedActivity()
        if (started != null) {
            println("-- started ${started.component?.className} with extras ${started.extras}")
        } else {
            val step = activity.supportFragmentManager.findFragmentById(R.id.main_container)
            println("-- ended on ${activity.javaClass.simpleName}, step ${step?.javaClass?.simpleName}")
        }
        val prefs = app.getSharedPreferences(ResourceUtil.getSharedPreferenceName(app), 0).all
        println("-- player prefs: $prefs")

        println("-- the game's calls")
        val remoteConfig = RemoteConfigManager.getInstance(app)
        // Remote config values are printed only when it synced, which the skip extra prevents.
        if (remoteConfig.hasSyncedWithCloud) {
            println("getFirebaseProjectName(): ${remoteConfig.getFirebaseProjectName()}")
            println("getRemoteConfigs(): ${remoteConfig.getRemoteConfigs()}")
        } else {
            println("remote config was not initialised")
        }
        // The referrer query runs after the launch, as a game call, and idle lets the bound
        // service answer.
        GPInstallReferrer.initGpReferrerDetailsApi(app)
        Host.idle()
        println("getGpReferrerDetailsString(): \"${GPInstallReferrer.getGpReferrerDetailsString(app)}\"")
    }

    companion object {
        private const val ARGS = "start.args"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString("\n"))
            // Runs Start as a JUnit class so that RobolectricTestRunner provides the sandbox; each
            // failure prints its stack trace.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
