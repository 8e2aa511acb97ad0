/*
 * Stores or clears the IDE account's user id and id token in Java Preferences, by default the user
 * node of this class's package. Every change goes through update, which applies the edits and
 * flushes them; if anything fails, it only logs a warning.
 */
package com.jetbrains.toolbox.intellij

import java.util.prefs.Preferences
import org.tinylog.kotlin.Logger

class IntellijPreferenceManager(
    private val preferences: Preferences = Preferences.userNodeForPackage(IntellijPreferenceManager::class.java)
) {
    fun setIntelliJUserId(userId: String?, idToken: String?) {
        update {
            // A null argument removes the key, because Preferences.put rejects null values.
            if (userId != null) put(USER_ID, userId) else remove(USER_ID)
            if (idToken != null) put(ID_TOKEN, idToken) else remove(ID_TOKEN)
        }
    }

    fun removeIntelliJUserId() {
        update {
            remove(USER_ID)
            remove(ID_TOKEN)
        }
    }

    private fun update(block: Preferences.() -> Unit) {
        try {
            preferences.block()
            preferences.flush()
        } catch (e: Exception) {
            Logger.warn(e, "Can't update the IDEs' account preferences")
        }
    }

    private companion object {
        const val USER_ID = "userId"
        const val ID_TOKEN = "idToken"
    }
}
