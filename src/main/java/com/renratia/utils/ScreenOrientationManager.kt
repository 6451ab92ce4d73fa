/*
 * Copies the game activity's manifest orientation onto another activity; getActivityInfo throws
 * NameNotFoundException if the game activity is not declared.
 */
package com.renratia.utils

import android.app.Activity
import android.content.ComponentName
import com.renratia.activity.RenraTiaGameActivity

object ScreenOrientationManager {

    /** Gives the activity the orientation that the manifest declares for the game activity. */
    @JvmStatic
    fun setScreenOrientation(activity: Activity) {
        val game = ComponentName(activity, RenraTiaGameActivity::class.java)
        activity.requestedOrientation = activity.packageManager.getActivityInfo(game, 0).screenOrientation
    }
}
