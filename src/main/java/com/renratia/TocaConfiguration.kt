/*
 * Holds two build switches as mutable fields that stay false until init copies the bool resources
 * into them, so init must run before they are read; the tests also overwrite USES_APK_EXPANSION
 * directly.
 */
package com.renratia

import android.content.Context

/**
 * Build parameters, read from the bool resources in res/values/bools.xml.
 */
object TocaConfiguration {

    @JvmField
    var USES_APK_EXPANSION = false

    @JvmField
    var REMOTE_CONFIG_ENABLED = false

    @JvmStatic
    fun init(context: Context) {
        USES_APK_EXPANSION = context.resources.getBoolean(R.bool.uses_apk_expansion)
        REMOTE_CONFIG_ENABLED = context.resources.getBoolean(R.bool.remote_config_enabled)
    }
}
