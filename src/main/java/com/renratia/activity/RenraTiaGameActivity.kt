/*
 * Declares the game activity, which the launch starts once its steps finish, and the key of its
 * skip-initialisation extra.
 */
package com.renratia.activity

import android.app.Activity

/**
 * The game's activity. Its content is the game engine's, which is not part of this project.
 */
class RenraTiaGameActivity : Activity() {

    companion object {
        /** Launch extra: true when initialisation has already been done. */
        const val ARGS_SKIP_INIT = "ARGS_SKIP_INIT"
    }
}
