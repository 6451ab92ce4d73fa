/*
 * Holds the install referrer fields as a serializable record; toJson produces the string saved to
 * shared preferences and later decoded back.
 */
package com.renratia.referrerbridge

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class GpReferrerDetails(val referralUrl: String,
                             val referrerClickClientTimestamp: Long,
                             val referrerClickServerTimestamp: Long,
                             val installBeginClientTimestamp: Long,
                             val installBeginServerTimestamp: Long,
                             val installVersion: String) {
    /**
     * Map the object into a json
     */
    fun toJson(): String {
        // Default Json settings key each field by its property name, matching what
        // decodeFromString expects when reading it back.
        return Json.encodeToString(this)
    }
}
