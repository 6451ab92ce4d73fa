/*
 * Looks up app resources by name at run time and names the player-prefs file.
 */
package com.renratia.utils

import android.content.Context
import android.content.res.Resources

object ResourceUtil {

    @Suppress("EnumEntryName")
    enum class DefType { xml, raw }

    /** The shared preferences the game reads its player prefs from: the file named after the package. */
    @JvmStatic
    fun getSharedPreferenceName(context: Context): String = context.packageName

    /** The id of an app resource; throws Resources.NotFoundException when there is none. */
    @JvmStatic
    fun getResourceIdentifier(context: Context, name: String, defType: DefType): Int {
        // The enum entry's name is passed as the resource type, so the entries must stay lowercase
        // to match the type names xml and raw; getIdentifier returns 0 when nothing matches.
        val id = context.resources.getIdentifier(name, defType.name, context.packageName)
        if (id == 0) {
            throw Resources.NotFoundException("${defType.name}/$name")
        }
        return id
    }
}
