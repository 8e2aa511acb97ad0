package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import java.awt.Frame

/**
 * The program's window as the UI sees it: its frame, native handle and window-wide shortcuts.
 */
interface ApplicationWindow {
    val window: Frame?

    val handle: Long

    val defaultKeyAction: Map<KeyEventType, (KeyEvent) -> Boolean>

    /** Runs [action] (e.g. opening a native dialog) without the window hiding when it loses focus. */
    fun preventWindowFocusLoss(action: () -> Unit)

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit): Shortcut

    fun removeShortcut(shortcut: Shortcut)
}
