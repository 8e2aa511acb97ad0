/*
 * Reads and writes string values in per-namespace nodes of the user's Java preferences, logging
 * and swallowing failures.
 */
package com.jetbrains.toolbox

import java.util.prefs.Preferences
import org.tinylog.kotlin.Logger

object LocalStorage {
    /**
     * Returns null both for a missing key and for a failed read.
     */
    fun read(namespace: String, key: String): String? = try {
        Preferences.userRoot().node(namespace).get(key, null)
    } catch (e: Exception) {
        Logger.warn(e, "Can't read $key from the user's preferences")
        null
    }

    fun write(namespace: String, key: String, value: String) {
        try {
            Preferences.userRoot().node(namespace).apply {
                put(key, value)
                // Flushes right away so the value reaches the backing store.
                flush()
            }
        } catch (e: Exception) {
            Logger.warn(e, "Can't write $key to the user's preferences")
        }
    }
}
