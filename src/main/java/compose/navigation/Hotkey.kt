/*
 * Keyboard shortcuts with exact matching and platform-styled display. A Hotkey needs an exact
 * modifier combination, where the primary modifier is Meta on macOS and Ctrl elsewhere, and
 * toString renders it as symbols on macOS and as words joined by "+" elsewhere. The top-level
 * values are the shortcuts the app defines.
 */
package compose.navigation

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import com.sun.jna.Platform

class Hotkey(
    val key: Key,
    val primary: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
) {
    /**
     * All four checks must hold, so an extra modifier prevents a match: Ctrl+Shift+R does not
     * match checkForUpdates. Ctrl on macOS and Meta elsewhere are not checked at all.
     */
    fun matches(event: KeyEvent): Boolean {
        val primaryPressed = if (Platform.isMac()) event.isMetaPressed else event.isCtrlPressed
        return event.key == key &&
            primaryPressed == primary &&
            event.isShiftPressed == shift &&
            event.isAltPressed == alt
    }

    override fun toString(): String {
        val mac = Platform.isMac()
        val parts = mutableListOf<String>()
        if (primary) parts += if (mac) "\u2318" else "Ctrl"
        if (alt) parts += if (mac) "\u2325" else "Alt"
        if (shift) parts += if (mac) "\u21E7" else "Shift"
        parts += keyName(key)
        // Order is primary, alt, shift, then key. Off macOS navigateToSettings renders as "Ctrl+,"
        // and navigateToKitchenSink as "Ctrl+Shift+K"; on macOS the parts are joined with no
        // separator.
        return parts.joinToString(if (mac) "" else "+")
    }

    /**
     * Three keys get fixed labels, and any other key uses AWT's key text for its native key code.
     */
    private fun keyName(key: Key): String = when (key) {
        Key.Escape -> "Esc"
        Key.Comma -> ","
        Key.Enter -> "\u21B5"
        else -> java.awt.event.KeyEvent.getKeyText(key.nativeKeyCode)
    }
}

val navigateBack = Hotkey(Key.Escape)

val navigateToSettings = Hotkey(Key.Comma, primary = true)

val navigateToKitchenSink = Hotkey(Key.K, primary = true, shift = true)

val checkForUpdates = Hotkey(Key.R, primary = true)

val quitApp = Hotkey(Key.Q, primary = true)

val updateToolbox = Hotkey(Key.U, primary = true)

val projectAddToFavorites = Hotkey(Key.F, primary = true)
