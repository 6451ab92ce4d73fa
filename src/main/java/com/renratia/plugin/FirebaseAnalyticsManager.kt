/*
 * Keeps one FirebaseAnalytics instance for the process, created from an activity on demand;
 * AppTest clears the analytics field by reflection so each test begins without it.
 */
package com.renratia.plugin

import android.app.Activity
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseAnalyticsManager {

    private var analytics: FirebaseAnalytics? = null

    @JvmStatic
    fun initializeFirebaseAnalytics(activity: Activity) {
        analytics = FirebaseAnalytics.getInstance(activity)
    }

    /** Null until initializeFirebaseAnalytics has run. */
    @JvmStatic
    fun getFirebaseAnalytics(): FirebaseAnalytics? = analytics
}
