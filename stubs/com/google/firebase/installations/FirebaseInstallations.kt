/*
 * Stand-in for Firebase Installations: the served library gets its token only from Google's
 * server, which no machine here reaches. This one makes the installation id once per app (kept in
 * shared preferences) and a fresh token per forced refresh, locally. Like the real one, it needs
 * the app's project id.
 */
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.IdentityHashMap
import java.util.UUID

class FirebaseInstallations private constructor(private val app: FirebaseApp) {

    private val prefs = app.applicationContext
            .getSharedPreferences("FirebaseInstallations.${app.persistenceKey}", Context.MODE_PRIVATE)

    private var token: String? = null

    val id: Task<String>
        get() = missingProjectId() ?: Tasks.forResult(synchronized(this) {
            prefs.getString(ID_KEY, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(ID_KEY, it).apply()
            }
        })

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> =
            missingProjectId() ?: Tasks.forResult(synchronized(this) {
                // The token lives only in memory and never expires, so each new process makes a
                // fresh one, while the real token expires and is kept on disk.
                val current = token.takeUnless { forceRefresh } ?: UUID.randomUUID().toString()
                token = current
                InstallationTokenResult(current)
            })

    private fun <T> missingProjectId(): Task<T>? =
            if (app.options.projectId.isNullOrBlank()) {
                Tasks.forException(IllegalStateException("FirebaseOptions of ${app.name} have no project id"))
            } else null

    companion object {
        private const val ID_KEY = "id"
        private val instances = IdentityHashMap<FirebaseApp, FirebaseInstallations>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseInstallations =
                synchronized(instances) { instances.getOrPut(app) { FirebaseInstallations(app) } }
    }
}
