/*
 * Stand-in for Firebase Analytics, which no package registry here serves: one instance per
 * process, sending nothing.
 */
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
                instance ?: synchronized(this) { instance ?: FirebaseAnalytics().also { instance = it } }
    }
}
