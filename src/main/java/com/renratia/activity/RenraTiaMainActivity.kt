package com.renratia.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.AnalyticsComplete
import com.renratia.activity.tasks.AnalyticsFragment
import com.renratia.activity.tasks.Error
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.events.Events
import com.renratia.extensions.isDebugApp
import com.renratia.extensions.isInteger
import com.renratia.utils.ResourceUtil
import com.renratia.utils.ScreenOrientationManager
import org.greenrobot.eventbus.EventBus

/**
 * Runs the launch sequence in main_container: permissions (API 23 and up), then analytics, then
 * license, then expansion (only when USES_APK_EXPANSION), then starts RenraTiaGameActivity and
 * finishes.
 */
class RenraTiaMainActivity : AppCompatActivity(), OnFragmentResultListener {

    companion object {
        val TAG = "RenraTiaMainActivity"

        /**
         * Swaps the fragment in main_container. commitAllowingStateLoss lets a step finishing
         * after state save still move on; any IllegalStateException that still escapes is only
         * logged, so the flow stops at the current fragment.
         */
        private fun replaceFragment(activity: RenraTiaMainActivity,
                                    fragment: Fragment) {

            val ft = activity.supportFragmentManager.beginTransaction()
            ft.replace(R.id.main_container, fragment)
            ft.addToBackStack(null)
            try {
                ft.commitAllowingStateLoss()
            }
            catch (ex : IllegalStateException) {
                Log.e(TAG, "IllegalStateException, probably performed after saveinstancestate: ${ex.message}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")
        // enable debugging in debug builds
        if (isDebugApp()) {
            Logging.enableDebugging()
        }
        // set required orientation for game screen
        ScreenOrientationManager.setScreenOrientation(this)

        // The fragment transactions below need main_container, so the layout must be set before
        // they are committed.
        setContentView(R.layout.main)

        // cache applicable build parameters for access at runtime
        TocaConfiguration.init(this)

        // skip initialisation when the launching intent asks for it
        val skipInit = intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)
        // ARGS_SKIP_INIT skips both the preference copy and the test-kit extras, so existing
        // stored values stay as they are.
        if (!skipInit) {
            // in case we have data saved under the game activity, copy it over
            initPlayerPrefs()
            initTestKit()
        }

        super.onCreate(savedInstanceState)

        // Runtime permissions start at API 23. Below that the permission step is skipped and the
        // flow starts at analytics. A recreated activity goes on with its restored step instead.
        val needsPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if (savedInstanceState == null) run checkPermissions@{
            if (needsPermissions) {
                val permFragment = PermissionsFragment.newInstance()
                supportFragmentManager.beginTransaction()
                        .add(R.id.main_container, permFragment)
                        .commitAllowingStateLoss()
                // Leaves only the run block, so analytics is not added here. PermissionsComplete
                // adds it later.
                return@checkPermissions
            }
            supportFragmentManager.beginTransaction()
                    .add(R.id.main_container, AnalyticsFragment.newInstance())
                    .commitAllowingStateLoss()
        }
    }

    override fun onPause() {
        super.onPause()
        Logging.log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        Logging.log(TAG, "onResume()")
    }

    /**
     * Copies launch-intent extras into shared preferences. Map values are extra names and keys are
     * preference keys. An absent extra leaves the stored value untouched, a blank one removes it,
     * and an integer string is stored as Int. For example, extra "port" = "8080" becomes Int 8080
     * under TocaTestKitPort.
     */
    private fun initTestKit() {
        Logging.log(TAG, "initTestKit")
        val prefs = applicationContext
                .getSharedPreferences(ResourceUtil.getSharedPreferenceName(this), Context.MODE_PRIVATE)
        val testKitValues = mapOf(
                "RenraTiaTestArray" to "automatedtest",
                "TocaTestKitIP" to "ipaddress",
                "TocaTestKitPort" to "port",
                "TocaTestDeviceId" to "deviceid")

        // Save the string extras in shared preferences
        // SharedPreferences only accept Integer, String, Float, Boolean values
        for (item in testKitValues) {
            val extra = intent.getStringExtra(item.value)
            if (extra == null) {
                Logging.log(TAG, "No string extra for ${item.value}")
                continue
            }
            if (extra.isInteger()) {
                prefs.edit().putInt(item.key, extra.toInt()).apply()
            } else {
                if (extra.isBlank()) {
                    prefs.edit().remove(item.key).apply()
                } else {
                    prefs.edit().putString(item.key, extra).apply()
                }
            }

        }
    }

    /**
     * Copies values from the "RenraTiaGameActivity" preferences into the file named after the
     * package. This only happens while the target is empty. If the old file is also empty, the
     * check runs again on every launch.
     */
    private fun initPlayerPrefs() {
        Logging.log(TAG, "initPlayerPrefs()")
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val savedValues = prefs.all
        // if we've already moved over our data we can skip this
        if (savedValues.isNotEmpty()) {
            return
        }
        val edit = prefs.edit()
        val oldValues = getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE)
                .all
        for (item in oldValues) {
            val key = item.key
            val value = item.value
            // Only Int, Float and String values are copied. Boolean, Long and string-set entries
            // are dropped.
            when (value) {
                is Int -> edit.putInt(key, value)
                is Float -> edit.putFloat(key, value)
                is String -> edit.putString(key, value)
            }
        }
        // commit writes synchronously, so the copied values are on disk before onCreate continues.
        edit.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results through EventBus so subscribers such as the task fragments can receive
        // them without being the activity.
        EventBus.getDefault().post(
                Events.OnActivityResultEvent(
                        requestCode,
                        resultCode,
                        data
                ))
    }

    override fun onPostResume() {
        Logging.log(TAG, "onPostResume()")
        super.onPostResume()
    }

    private fun startGameActivity() {
        Logging.logWarning(TAG, "startGameActivity")
        val intent = Intent(this, RenraTiaGameActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // All launch extras are passed on, including ARGS_SKIP_INIT and the test-kit values.
        val args = this.intent.extras
        args?.let { intent.putExtras(it) }
        Logging.logWarning(TAG, "starting activity")
        startActivity(intent)
        // Finish this activity unless it is already finishing
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Moves to the next launch step based on which fragment reported.
     */
    override fun onFragmentComplete(result: FragmentResult) {
        Logging.logWarning(TAG, "onFragmentComplete: ${result::class.java.simpleName}")
        when (result) {
            is PermissionsComplete -> {
                Logging.logWarning(TAG, "Permissions check complete")
                replaceFragment(this, AnalyticsFragment.newInstance())
            }
            is AnalyticsComplete -> {
                Logging.logWarning(TAG, "Analytics initialized")
                replaceFragment(this, LicenseFragment.newInstance())
            }
            is LicenseComplete -> {
                Logging.logWarning(TAG, "License check complete")
                if (TocaConfiguration.USES_APK_EXPANSION) {
                    // Full Content flow
                    replaceFragment(this, ExpansionFragment.newInstance())
                } else {
                    // Lite flow
                    val prev = supportFragmentManager.findFragmentById(R.id.main_container)
                    // Removes the last task fragment before leaving, so it is not left in the
                    // container.
                    prev?.let {
                        supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                    }
                    startGameActivity()
                }
            }
            is ExpansionComplete-> {
                // Expansion check complete
                Logging.logWarning(TAG, "Expansion check complete check complete")
                // Remove main expansion fragment
                val prev = supportFragmentManager.findFragmentById(R.id.main_container)
                prev?.let {
                    supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                }
                // Start game activity
                startGameActivity()
            }
            is  Error -> {
                // Error occurred
                Logging.logError(TAG, "An exception occurred: ${result.msg}")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logging.logWarning(TAG, "onRequestPermissionsResult($requestCode, ${permissions.size} perms, ${grantResults.size} grants")
        // Forwarded so the fragment that asked for permissions can receive the result through
        // EventBus.
        EventBus.getDefault().post(
                Events.OnRequestPermissionsResultEvent(
                        requestCode,
                        permissions,
                        grantResults
                ))
    }
}
