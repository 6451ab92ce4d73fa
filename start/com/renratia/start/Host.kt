/*
 * Simulates the device side of a launch for Robolectric. startProcess must run before launch,
 * which takes the main activity through setup and drains the main looper. answerPermissions and
 * installPlayStore then act as the system dialog and the store, and startedActivity reads back
 * what the app launched.
 */
package com.renratia.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.provider.FirebaseInitProvider
import com.renratia.activity.RenraTiaMainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

/**
 * What Android and the device do around the app under Robolectric: process start, the launcher,
 * the permission dialog and the Play Store's install-referrer service. Used by the start and the
 * tests.
 */
object Host {

    private const val PLAY_STORE = "com.android.vending"
    private const val REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * The device's shared storage (where the OBB folder is) is mounted; at process start Android
     * creates the manifest's content providers.
     */
    fun startProcess() {
        ShadowEnvironment.addExternalDir("storage")
        // FirebaseInitProvider is created the way Android would create it, so the default
        // FirebaseApp exists before any activity runs; AnalyticsTest clears it afterwards to test
        // a broken setup.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.renratia.firebaseinitprovider")
    }

    /** Starts the app from its launcher intent, as the home screen does, and lets the main looper run. */
    fun launch(extras: Bundle = Bundle()): ActivityController<RenraTiaMainActivity> {
        // The package's launcher intent carries the extras, so they reach the activity as launch
        // extras; the !! fails if the manifest has no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtras(extras)
        // setup takes the activity through create, start, postCreate, resume and visible, and idle
        // then runs what those steps posted, such as fragment transactions.
        return Robolectric.buildActivity(RenraTiaMainActivity::class.java, intent).setup().also { idle() }
    }

    /** Answers the permission dialog that the activity opened, if any; false when there was none. */
    fun answerPermissions(activity: Activity, grant: Boolean): Boolean {
        // The last request the shadow recorded; a launch that already held the permission made
        // none, so the method returns false.
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        val permissions = request.requestedPermissions
        if (grant) {
            // Granting also records the permission on the application, so later
            // checkSelfPermission calls see it.
            shadowOf(app).grantPermissions(*permissions)
        }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer; for one permission the array is [0]
        // when granted and [-1] when denied.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        idle()
        return true
    }

    /** The next activity that the app started (the permission dialog's aside), or null. */
    fun startedActivity(): Intent? {
        while (true) {
            // Drains the queue of started intents, skipping those for other packages, and returns
            // null once the queue is empty.
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component?.packageName == app.packageName) return intent
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Installs the Play Store with its install-referrer service, which answers with [referrer]. */
    fun installPlayStore(referrer: String, clickSeconds: Long, installSeconds: Long) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PLAY_STORE
            longVersionCode = 90_000_000
            applicationInfo = ApplicationInfo().apply { packageName = PLAY_STORE }
        })
        val component = ComponentName(PLAY_STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The referrer action is matched to the store's service so that a bind with that intent
        // finds it.
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(REFERRER_ACTION))
        val service = object : IGetInstallReferrerService.Stub() {
            // Each request gets the same bundle: the referrer text, the click and install times
            // repeated as client and server values, and this app's version name.
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickSeconds)
                putLong("referrer_click_timestamp_server_seconds", clickSeconds)
                putLong("install_begin_timestamp_seconds", installSeconds)
                putLong("install_begin_timestamp_server_seconds", installSeconds)
                putString("install_version", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
            }
        }
        // A bind to the store's referrer service with this intent connects to the in-process
        // service above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(REFERRER_ACTION).setComponent(component), component, service)
    }
}
