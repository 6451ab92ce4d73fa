/*
 * Loads typed defaults from a raw resource, configures the Firebase Remote Config client, and
 * starts three asynchronous Firebase tasks: fetch-and-activate, installation token and
 * installation ID. Each success handler stores its result and calls
 * checkRemoteConfigInitCompleted, which reports SUCCESS only once all three have arrived. Failure
 * and cancellation report their own states. Afterwards, getRemoteConfig and getRemoteConfigs read
 * values typed by the parsed defaults. initConfig must run before any other member that touches
 * firebaseApp or defaultConfig, since both are lateinit.
 */
package com.renratia.utils

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.renratia.Logging
import com.renratia.extensions.isDebugApp

class RemoteConfigManager(val app: Application) {
    companion object {

        val TAG = RemoteConfigManager::class.java.simpleName

        @Volatile
        private var instance: RemoteConfigManager? = null

        /**
         * Double-checked locking: the app argument is used only by the first call, and later calls
         * return the existing instance whatever they pass.
         */
        @JvmStatic
        fun getInstance(app: Application): RemoteConfigManager =
            instance ?: synchronized(this) {
                instance ?: RemoteConfigManager(app).also { instance = it }
            }
    }
    private lateinit var firebaseApp: FirebaseApp

    /**
     * Stays blank until the token task succeeds, which keeps checkRemoteConfigInitCompleted from
     * reporting SUCCESS.
     */
    var firebaseInstallationToken: String = ""
        private set

    var firebaseInstallationID: String = ""
        private set

    private var remoteConfigInitCallback: RemoteConfigInitCallback? = null

    /**
     * Set by a complete listener, which the Tasks API runs on success, failure or cancellation, so
     * true means the fetch finished, not that it succeeded.
     */
    var hasSyncedWithCloud: Boolean = false

    lateinit var defaultConfig: Config

    /**
     * Once true, getRemoteConfigs returns an empty map for the rest of the instance's life.
     */
    var isCancelled = false

    /**
     * Defaults are parsed synchronously first, so defaultConfig exists before any getter runs. The
     * three async tasks may finish in any order, which is why each one calls the completion check.
     */
    fun initConfig(firebaseApp: FirebaseApp, callback: RemoteConfigInitCallback) {
        this.firebaseApp = firebaseApp
        this.remoteConfigInitCallback = callback
        parseRemoteConfigDefaults(this.app)
        initRemoteConfig()
        initializeFirebaseInstallationToken()
        initializeFirebaseInstallationId()
    }

    private fun checkRemoteConfigInitCompleted() {
        // Example: the ID arrives first while the token is blank, so this returns; the token
        // arrives next, but the fetch is still pending, so it returns again; the fetch completing
        // makes the third call report SUCCESS.
        if (!this.hasSyncedWithCloud || firebaseInstallationID.isBlank() || firebaseInstallationToken.isBlank()) {
            return
        }
        Logging.logWarning(TAG, "checkRemoteConfigInitCompleted SUCCESS");
        remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.SUCCESS)
        // Clearing the callback stops SUCCESS being reported twice and silences any later failure
        // reports.
        remoteConfigInitCallback = null
    }

    fun getFirebaseProjectName(): String {
        // A null projectId yields the fixed fallback string instead.
        val projectId = firebaseApp.options.projectId
        if (projectId != null)
            return projectId
        else
            return "project-id-unidentified"
    }
    private fun initializeFirebaseInstallationToken() {

        // Passing true forces a token refresh rather than returning a cached token.
        FirebaseInstallations.getInstance(firebaseApp).getToken(true)
            .addOnSuccessListener {
                Logging.logWarning(TAG, "Firebase token received")
                this.firebaseInstallationToken = it.token
                checkRemoteConfigInitCompleted()
            }
            .addOnFailureListener() {
                Logging.logWarning(TAG, "Failed to get firebase instance id: ${it}")
                // The callback is left set, but the token stays blank, so SUCCESS can no longer be
                // reported.
                remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED_TOKEN)
            }
    }

    private fun initializeFirebaseInstallationId() {

        FirebaseInstallations.getInstance(firebaseApp).id
            .addOnSuccessListener {
                Logging.logWarning(TAG, "Firebase Installation Id: ${it}")
                this.firebaseInstallationID = it
                checkRemoteConfigInitCompleted()
            }
            .addOnFailureListener() {
                Logging.logWarning(TAG, "Failed to get firebase instance id: ${it}")
                remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED_ID)
            }
    }

    fun getRemoteConfig(key: String): Any {
        // An unknown key returns an empty string rather than throwing.
        if (defaultConfig.configs.none { it.name.equals(key) }) {
            return ""
        }

        // If names repeat, the first matching entry's type decides the getter.
        val config = defaultConfig.configs.first { it.name.equals(key) }
        var value: Any = ""
        val configDataType = config.type
        // The type string must exactly equal the enum's toString. For example, type "Boolean"
        // calls getBoolean, while an unmatched type only logs and returns "".
        when {
            configDataType == ConfigDataType.String.toString() -> {
                value = FirebaseRemoteConfig.getInstance(firebaseApp).getString(key)
            }
            configDataType == ConfigDataType.Boolean.toString() -> {
                value = FirebaseRemoteConfig.getInstance(firebaseApp).getBoolean(key)
            }
            configDataType == ConfigDataType.Number.toString() -> {
                value = FirebaseRemoteConfig.getInstance(firebaseApp).getLong(key)
            }
            else -> {
                Logging.logWarning(TAG, "Unknown value type for Remote Config: ${key}")
            }
        }
        return value
    }

    /**
     * Returns one entry per default config name, in the defaults' order.
     */
    fun getRemoteConfigs(): Map<String, Any> {

        if (isCancelled) {
            return emptyMap()
        }

        val remoteConfigValues = linkedMapOf<String, Any>()
        var value: Any
        var key: String

        // In debug builds, a forced token refresh starts here and is not awaited, so its result
        // never reaches the returned map.
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "Will log remoteconfig id and token....")
            FirebaseInstallations.getInstance(firebaseApp).getToken(true)
            .addOnSuccessListener {
                Logging.log(TAG, "RemoteConfig token: ${it.token}")
                this.firebaseInstallationToken = it.token
            }
            .addOnFailureListener() {
                Logging.log(TAG, "Remote Config id fetch cancelled.")
            }
        }

        val remoteConfigClient = FirebaseRemoteConfig.getInstance(firebaseApp)

        // iterate through the default config entries and fetch their values from firebase
        for (config in defaultConfig.configs) {
            key = config.name


            val configDataType = config.type

            when {
                configDataType == ConfigDataType.String.toString() -> {
                    value = remoteConfigClient.getString(key)
                }
                configDataType == ConfigDataType.Boolean.toString() -> {
                    value = remoteConfigClient.getBoolean(key)
                }
                configDataType == ConfigDataType.Number.toString() -> {
                    value = remoteConfigClient.getLong(key)
                }
                else -> {
                    value = ""
                    Logging.logWarning(TAG, "Unknown value type for Remote Config: ${config.type}")
                }
            }

            // A repeated name overwrites the earlier value but keeps its first position in the
            // linked map.
            remoteConfigValues[key] = value
        }

        return remoteConfigValues
    }

    private fun initRemoteConfig() {
        val isDebugApp = app.isDebugApp()

        // only fetch Remote Config from cloud once every 3600 seconds (1 hour)
        // set it to 1 second during development so that we can update at any time
        val remoteConfigClient = FirebaseRemoteConfig.getInstance(firebaseApp)
        // Debug builds may fetch again after 1 second, other builds only after 3600 seconds.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(if(isDebugApp) 1 else 3600)
            .build()

        // The settings task is not awaited before the fetch below.
        remoteConfigClient.setConfigSettingsAsync(configSettings)

        // set defaults for Remote config so that they may be used before fetched
        val defaultsId: Int = try {
            ResourceUtil.getResourceIdentifier(app, "remote_config_defaults", ResourceUtil.DefType.xml)
        } catch (exc: Exception) {
            Logging.log(TAG, "Failed to initialize Remote Config. Defaults was not found")
            return
        }
        remoteConfigClient.setDefaultsAsync(defaultsId)

        // fetch the variables and push live to the app if successful
        try {
            // On cancellation both listeners run, so CANCELLED is reported and hasSyncedWithCloud
            // still becomes true.
            remoteConfigClient.fetchAndActivate().addOnCompleteListener {
                this.hasSyncedWithCloud = true
                checkRemoteConfigInitCompleted()
                Logging.logWarning(TAG, "Remote config synced and activated.")
            }
            .addOnCanceledListener() {
                isCancelled = true
                Logging.logWarning(TAG, "Remote config cancelled.")
                remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.CANCELLED)
            }
        } catch (exc: Exception) {
            Logging.logWarning(TAG, "Exception while fetching and activating config variables.")
            remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED)
        }
    }

    /**
     * Skips the completion check and the init callback entirely.
     */
    fun qaToolFetchAndActivateRemoteConfig() {
        val remoteConfigClient = FirebaseRemoteConfig.getInstance(firebaseApp)

        // fetch the variables and push live to the app if successful
        // only call this from the QA Tools
        try {
            // Passing 1 overrides the configured minimum interval, so a fresh fetch is allowed
            // after 1 second. The activate call is not awaited.
            remoteConfigClient.fetch(1).addOnCompleteListener {
                this.hasSyncedWithCloud = true
                remoteConfigClient.activate()
            }
            .addOnCanceledListener() {
                isCancelled = true
                Logging.log(TAG, "Remote config fetch cancelled.")
            }
        } catch (exc: Exception) {
            Logging.log(TAG, "Exception while fetching and activating config variables.")
        }
    }

    private fun parseRemoteConfigDefaults(app: Context) {
        val resources = app.getResources()
        // Reads the raw resource, not the xml resource of the same name used in initRemoteConfig.
        val resourceId: Int = ResourceUtil.getResourceIdentifier(app, "remote_config_defaults", ResourceUtil.DefType.raw)

        val defaultConfigStream = resources.openRawResource(resourceId)

        defaultConfig = parseConfigFile(defaultConfigStream)

        Logging.log(TAG, "parseRemoteConfigDefaults: defaultConfig initialized")
    }
}
