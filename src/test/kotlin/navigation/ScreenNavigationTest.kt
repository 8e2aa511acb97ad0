/*
 * Checks that hotkeys match a key event only on their key and with exactly their modifiers.
 */
package navigation

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import compose.navigation.navigateBack
import compose.navigation.quitApp
import com.sun.jna.Platform
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScreenNavigationTest {
    private val mac = Platform.isMac()

    @OptIn(InternalComposeUiApi::class)
    private fun keyDown(key: Key, primary: Boolean = false, shift: Boolean = false) = KeyEvent(
        key = key,
        type = KeyEventType.KeyDown,
        isCtrlPressed = primary && !mac,
        isMetaPressed = primary && mac,
        isShiftPressed = shift,
    )

    @Test
    fun `a hotkey matches its key with exactly its modifiers`() {
        assertTrue(navigateBack.matches(keyDown(Key.Escape)))
        // Escape with Shift added no longer matches navigateBack.
        assertFalse(navigateBack.matches(keyDown(Key.Escape, shift = true)))
        assertTrue(quitApp.matches(keyDown(Key.Q, primary = true)))
        // Q without the primary modifier does not match quitApp.
        assertFalse(quitApp.matches(keyDown(Key.Q)))
        // A hotkey on Q with the primary modifier ignores W, even when W comes with the same
        // modifier.
        assertFalse(Hotkey(Key.Q, primary = true).matches(keyDown(Key.W, primary = true)))
    }
}
