/*
 * Describes a desktop window to the UI: an optional AWT frame, a handle, default key handlers by
 * event type, and hotkey registration whose returned Shortcut is later passed back to
 * removeShortcut.
 */
package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import java.awt.Frame

interface ApplicationWindow {
    val window: Frame?

    val handle: Long

    val defaultKeyAction: Map<KeyEventType, (KeyEvent) -> Boolean>

    fun preventWindowFocusLoss(action: () -> Unit)

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit): Shortcut

    fun removeShortcut(shortcut: Shortcut)
}
