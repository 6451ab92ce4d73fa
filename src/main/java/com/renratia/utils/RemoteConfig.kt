/*
 * Holds the remote config callback types and reads the defaults file: parseConfigFile reads the
 * whole stream as text, closing it, and decodes JSON shaped as a configs list of name and type
 * entries, throwing when the text does not match that shape.
 */
package com.renratia.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.InputStream

interface RemoteConfigInitCallback {
    fun onRemoteConfigState(state: RemoteConfigState)
}

enum class RemoteConfigState { SUCCESS, FAILED, FAILED_TOKEN, FAILED_ID, CANCELLED }

/** The type texts of the raw remote_config_defaults. */
enum class ConfigDataType { String, Boolean, Number }

/** The raw remote_config_defaults: the name and type text of each remote config key. */
@Serializable
data class Config(val configs: List<ConfigEntry>)

@Serializable
data class ConfigEntry(val name: String, val type: String)

fun parseConfigFile(stream: InputStream): Config =
        Json.decodeFromString(stream.bufferedReader().use { it.readText() })
