package navigation

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import compose.navigation.Hotkey
import compose.navigation.navigateBack
import compose.navigation.quitApp
import com.sun.jna.Platform
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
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
    fun `a modal action blocks navigation, other pages allow it`() {
        assertFalse(Screen.ModalAction("x").allowNavigation)
        assertTrue(Screen.Main.allowNavigation)
        assertTrue(Screen.Settings().allowNavigation)
    }

    @Test
    fun `pages with arguments are told apart by their id, settings pages are one page`() {
        assertNotEquals(Screen.ServiceOverview("a").id, Screen.ServiceOverview("b").id)
        assertNotEquals(
            Screen.InstalledToolSettings(ApplicationIdAndChannel("IDEA-U", "1"), false).id,
            Screen.InstalledToolSettings(ApplicationIdAndChannel("IDEA-U", "2"), false).id
        )
        assertEquals(Screen.Settings().id, Screen.Settings(floating = true).id)
    }

    @Test
    fun `the tool versions page is titled with the tool's name`() {
        assertEquals("Tool", Screen.ToolVersions("T", "Tool").title)
    }

    @Test
    fun `a hotkey matches its key with exactly its modifiers`() {
        assertTrue(navigateBack.matches(keyDown(Key.Escape)))
        assertFalse(navigateBack.matches(keyDown(Key.Escape, shift = true)))
        assertTrue(quitApp.matches(keyDown(Key.Q, primary = true)))
        assertFalse(quitApp.matches(keyDown(Key.Q)))
        assertFalse(Hotkey(Key.Q, primary = true).matches(keyDown(Key.W, primary = true)))
    }
}
