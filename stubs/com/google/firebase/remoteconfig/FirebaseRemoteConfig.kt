/*
 * Stand-in for Firebase Remote Config, which no package registry here serves. It reads the xml
 * defaults (defaultsMap form) for real and serves them typed; with no Remote Config server behind
 * it, a fetch completes and brings no new values.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.IdentityHashMap
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {

    private val values = HashMap<String, String>()

    /**
     * The settings are dropped unread, where the real Remote Config stores them for later fetches.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> =
            Tasks.forResult(null)

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    tag = null
                    if (parser.name == "entry" && key != null) {
                        synchronized(values) { values[key!!] = value ?: "" }
                        key = null
                        value = null
                    }
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    /** There is no server: the fetch completes and nothing new is activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = Tasks.forResult(null)

    fun activate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = synchronized(values) { values[key] } ?: ""

    /**
     * Only "true", in any case, counts as true; the real Remote Config also accepts values such as
     * "1", "yes" and "on".
     */
    fun getBoolean(key: String): Boolean = getString(key).trim().equals("true", ignoreCase = true)

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseRemoteConfig>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseRemoteConfig =
                synchronized(instances) { instances.getOrPut(app) { FirebaseRemoteConfig(app) } }
    }
}
