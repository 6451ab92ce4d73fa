/*
 * Checks the analytics launch step, reached by launching and granting the permission dialog.
 * Firebase analytics and remote config start once per process, remote config serves values typed
 * by their defaults, and the skip extra bypasses both. A Firebase setup without a project id fails
 * with both errors reported, while the launch still moves on to the licence step.
 */
package com.renratia

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.start.Host
import com.renratia.utils.RemoteConfigInitCallback
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.RemoteConfigState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AnalyticsTest : AppTest() {

    /**
     * A getter, so every use reads the log again and includes lines written since.
     */
    private val analyticsLog get() = log("AnalyticsFragment")

    private fun launchToAnalytics(extras: Bundle = Bundle()) =
            launch(extras).also { Host.answerPermissions(it, grant = true) }

    @Test
    fun theAnalyticsStepStartsAnalyticsOnceAndRemoteConfigServesTypedValues() {
        launchToAnalytics()
        assertNotNull(FirebaseAnalyticsManager.getFirebaseAnalytics())
        assertTrue(analyticsLog.contains("remote config initialized successfully"))
        val manager = RemoteConfigManager.getInstance(Host.app)
        // A successful initialisation leaves both the installation id and the token filled.
        assertTrue(manager.firebaseInstallationID.isNotBlank() && manager.firebaseInstallationToken.isNotBlank())
        assertEquals("renratia-production", manager.getFirebaseProjectName())
        assertEquals("Welcome to RenraTia", manager.getRemoteConfig("welcome_message"))
        assertEquals(true, manager.getRemoteConfig("show_new_world"))
        assertEquals(12L, manager.getRemoteConfig("max_saved_games"))
        // An unknown key reads as empty text rather than as null or a throw.
        assertEquals("", manager.getRemoteConfig("unknown"))
        // The pairs are expected in this order, with the number as a Long, just as the single-key
        // reads return it.
        assertEquals(listOf("welcome_message" to "Welcome to RenraTia", "show_new_world" to true, "max_saved_games" to 12L),
                manager.getRemoteConfigs().toList())

        // A manual fetch through the QA path must leave the values as they were.
        manager.qaToolFetchAndActivateRemoteConfig()
        Host.idle()
        assertEquals(12L, manager.getRemoteConfig("max_saved_games"))

        // the next launch finds analytics started and remote config synced
        launchToAnalytics()
        assertTrue(analyticsLog.contains("remote config has already initialized and synced. Call onComplete()"))
        // The analytics start message appears once across both launches, so the second launch
        // reuses the process-wide instance.
        assertEquals(1, analyticsLog.count { it == "will init firebase analytics" })
    }

    @Test
    fun skipInitSkipsAnalyticsAndRemoteConfig() {
        launchToAnalytics(Bundle().apply { putBoolean(RenraTiaGameActivity.ARGS_SKIP_INIT, true) })
        // With the skip extra the activity still logs the step as done, but remote config never
        // syncs.
        assertTrue(log(RenraTiaMainActivity.TAG).contains("Analytics initialized"))
        assertFalse(RemoteConfigManager.getInstance(Host.app).hasSyncedWithCloud)
    }

    @Test
    fun aRemoteConfigFailureIsReportedAndTheLaunchGoesOn() {
        // a default app whose settings lack the project id, which Firebase Installations needs
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(Host.app, FirebaseOptions.Builder()
                .setApplicationId("1:100000000001:android:0000000000000001").setApiKey("key").build())
        val activity = launchToAnalytics()
        // The token and id fetches each log their own error, and only the id error is also shown
        // to the user as a toast.
        assertTrue(analyticsLog.contains("Error: trying to get firebase token"))
        assertTrue(analyticsLog.contains("Error: trying to get installation id"))
        assertTrue(ShadowToast.showedToast("Error: trying to get installation id"))
        // Despite the failure, the flow moves on to the licence step.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is LicenseFragment)

        val states = mutableListOf<RemoteConfigState>()
        // A fresh manager, not the process singleton, reports its states straight to the callback:
        // the token failure first, then the id failure.
        RemoteConfigManager(Host.app).initConfig(FirebaseApp.getInstance(), object : RemoteConfigInitCallback {
            override fun onRemoteConfigState(state: RemoteConfigState) {
                states += state
            }
        })
        Host.idle()
        assertEquals(listOf(RemoteConfigState.FAILED_TOKEN, RemoteConfigState.FAILED_ID), states)
    }
}
