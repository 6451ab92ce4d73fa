/*
 * Wraps the arguments of the activity's result callbacks in event classes so that bus subscribers
 * such as PermissionsFragment receive them; data may be null when a result has no intent.
 */
package com.renratia.events

import android.content.Intent

/**
 * Activity callbacks forwarded on EventBus.
 */
object Events {

    class OnActivityResultEvent(val requestCode: Int,
                                val resultCode: Int,
                                val data: Intent?)

    class OnRequestPermissionsResultEvent(val requestCode: Int,
                                          val permissions: Array<String>,
                                          val grantResults: IntArray)
}
