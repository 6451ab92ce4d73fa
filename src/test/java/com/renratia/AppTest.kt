/*
 * Base of the Robolectric tests: before each test it drops Firebase apps and the two singletons,
 * then starts the process anew. Every launched activity is kept so that afterwards it can be taken
 * through pause, stop and destroy.
 */
package com.renratia

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.start.Host
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.utils.RemoteConfigManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Each test is a new process of the app: the tests share one sandbox, so its singletons start over. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    private val launched = mutableListOf<ActivityController<RenraTiaMainActivity>>()

    @Before
    fun startProcess() {
        FirebaseApp.clearInstancesForTest()
        for ((holder, field) in listOf(RemoteConfigManager::class.java to "instance",
                FirebaseAnalyticsManager::class.java to "analytics")) {
            // set with a null receiver works only on static fields; they are private, hence
            // isAccessible, and a renamed field makes getDeclaredField throw NoSuchFieldException
            // before every test.
            holder.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Host.startProcess()
    }

    @After
    fun endProcess() {
        launched.forEach { it.pause().stop().destroy() }
    }

    fun launch(extras: Bundle = Bundle()): RenraTiaMainActivity = Host.launch(extras).also { launched += it }.get()

    /** The last launched activity is recreated from its saved state, as after a configuration change. */
    fun recreate(): RenraTiaMainActivity = launched.last().recreate().get().also { Host.idle() }

    /**
     * The message text of every log line for the tag, oldest first, as ShadowLog recorded it.
     */
    fun log(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
}
