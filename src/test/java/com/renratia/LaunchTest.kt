/*
 * Drives the main activity through its launch steps under Robolectric. It covers permissions,
 * analytics and licence in order, a refused and a granted licence, and the expansion check. It
 * also covers launch extras written to the player prefs, player prefs moved from the old file, and
 * activity results forwarded on EventBus.
 */
package com.renratia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.start.Host
import com.renratia.utils.ResourceUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class LaunchTest : AppTest() {

    private fun step(activity: RenraTiaMainActivity) =
            activity.supportFragmentManager.findFragmentById(R.id.main_container)

    @Test
    fun permissionsThenAnalyticsThenTheRefusedLicenceStopsTheFlow() {
        val activity = launch()
        assertTrue(step(activity) is PermissionsFragment)
        assertTrue(Host.answerPermissions(activity, grant = true))

        // Only the step lines, those ending in complete or initialized, are kept, so other log
        // lines do not disturb the comparison.
        val steps = { log(RenraTiaMainActivity.TAG).filter { it.endsWith("complete") || it.endsWith("initialized") } }
        assertEquals(listOf("Permissions check complete", "Analytics initialized"), steps())
        // The licence refusal reaches the activity as an Error, logged after An exception
        // occurred:, and the flow stops there.
        assertTrue(log(RenraTiaMainActivity.TAG).last().startsWith("An exception occurred: Not licensed"))
        assertTrue(step(activity) is LicenseFragment)
        // No game activity is started, and the activity stays open on the licence step.
        assertNull(Host.startedActivity())
        assertFalse(activity.isFinishing)

        // recreated, the activity goes on with its restored step and starts no second flow
        assertTrue(step(recreate()) is LicenseFragment)
        // The same two step lines, not four, show that recreation ran no step again.
        assertEquals(listOf("Permissions check complete", "Analytics initialized"), steps())
    }

    @Test
    fun thePermissionStepCompletesWhateverTheAnswer() {
        val refused = launch()
        Host.answerPermissions(refused, grant = false)
        assertTrue(log("PermissionsFragment").contains("android.permission.WRITE_EXTERNAL_STORAGE granted: false"))
        assertTrue(log(RenraTiaMainActivity.TAG).contains("Analytics initialized"))

        // already granted: no dialog
        shadowOf(Host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val granted = launch()
        // With the permission already held no dialog is opened, so answerPermissions finds no
        // request and returns false.
        assertFalse(Host.answerPermissions(granted, grant = true))
        assertFalse(step(granted) is PermissionsFragment)
    }

    @Test
    fun behindTheLicenceTheLiteFlowStartsTheGameWithTheExtrasAndFinishes() {
        val activity = launch(Bundle().apply { putString("port", "8080"); putString("other", "x") })
        // LicenseComplete is handed to the activity directly, and the game starts without an
        // expansion step.
        activity.onFragmentComplete(LicenseComplete())
        Host.idle()

        val game = Host.startedActivity()!!
        assertEquals(RenraTiaGameActivity::class.java.name, game.component!!.className)
        // Every launch extra is passed on to the game, whether the launch knows its name or not.
        assertEquals("8080", game.getStringExtra("port"))
        assertEquals("x", game.getStringExtra("other"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theExpansionStepNeedsTheMainExpansionFile() {
        val missing = launch()
        // Turned on before the licence result so that the activity runs the expansion step next.
        TocaConfiguration.USES_APK_EXPANSION = true
        missing.onFragmentComplete(LicenseComplete())
        Host.idle()
        // Named from version code 1 and the package, the path ExpansionFragment looks for.
        val file = File(missing.obbDir!!, "main.1.com.renratia.obb")
        // A missing file ends the flow with its Error logged and no game started.
        assertEquals("An exception occurred: Expansion file missing: ${file.path}", log(RenraTiaMainActivity.TAG).last())
        assertNull(Host.startedActivity())

        // Any content will do, because ExpansionFragment checks only that the file exists.
        file.writeText("expansion")
        val present = launch()
        TocaConfiguration.USES_APK_EXPANSION = true
        present.onFragmentComplete(LicenseComplete())
        Host.idle()
        assertEquals(RenraTiaGameActivity::class.java.name, Host.startedActivity()!!.component!!.className)
        assertTrue(present.isFinishing)
    }

    @Test
    fun testKitExtrasAreStoredUnlessInitIsSkipped() {
        val prefs = Host.app.getSharedPreferences(ResourceUtil.getSharedPreferenceName(Host.app), Context.MODE_PRIVATE)
        prefs.edit().putString("RenraTiaTestArray", "kept").putString("TocaTestDeviceId", "old").commit()
        launch(Bundle().apply {
            putString("port", "8080")
            putString("ipaddress", "127.0.0.1")
            // A blank deviceid removes the stored TocaTestDeviceId instead of saving the blank.
            putString("deviceid", " ")
        })
        // The port text 8080 is stored as the Int 8080.
        assertEquals(8080, prefs.getInt("TocaTestKitPort", 0))
        assertEquals("127.0.0.1", prefs.getString("TocaTestKitIP", null))
        assertFalse(prefs.contains("TocaTestDeviceId"))
        // Keys that the launch extras do not name, like RenraTiaTestArray, are kept.
        assertEquals("kept", prefs.getString("RenraTiaTestArray", null))

        launch(Bundle().apply { putBoolean(RenraTiaGameActivity.ARGS_SKIP_INIT, true); putString("port", "9000") })
        // With ARGS_SKIP_INIT the extras are not stored, so the earlier port 8080 remains.
        assertEquals(8080, prefs.getInt("TocaTestKitPort", 0))
    }

    @Test
    fun playerPrefsMoveOnlyIntoAnEmptyTarget() {
        val old = Host.app.getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE)
        // Five types are written, but only the Int, Float and String values arrive in the new
        // file; the Boolean and Long values are left behind.
        old.edit().putInt("level", 3).putFloat("volume", 0.5f).putString("name", "tia")
                .putBoolean("seen", true).putLong("time", 9L).commit()
        launch()
        val prefs = Host.app.getSharedPreferences(Host.app.packageName, Context.MODE_PRIVATE)
        assertEquals(mapOf("level" to 3, "volume" to 0.5f, "name" to "tia"), prefs.all)

        // Once the target holds values it is left as it is, so a later change in the old file is
        // not copied.
        old.edit().putInt("level", 4).commit()
        launch()
        assertEquals(3, prefs.getInt("level", 0))
    }

    /**
     * Registered on the default bus only within one test, in try/finally, so a failing call does
     * not leave it subscribed for later tests.
     */
    class ResultCatcher {
        val results = mutableListOf<Events.OnActivityResultEvent>()

        @Subscribe
        fun onActivityResult(event: Events.OnActivityResultEvent) {
            results += event
        }
    }

    @Test
    fun activityResultsArePostedOnEventBus() {
        val activity = launch()
        val catcher = ResultCatcher()
        EventBus.getDefault().register(catcher)
        try {
            val request = Intent("com.renratia.PICK")
            activity.startActivityForResult(request, 42)
            // receiveResult delivers the result to onActivityResult as if the started activity had
            // returned it.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("picked", "a"))
        } finally {
            EventBus.getDefault().unregister(catcher)
        }
        val event = catcher.results.single()
        assertEquals(42, event.requestCode)
        assertEquals(Activity.RESULT_OK, event.resultCode)
        assertEquals("a", event.data!!.getStringExtra("picked"))
    }
}
