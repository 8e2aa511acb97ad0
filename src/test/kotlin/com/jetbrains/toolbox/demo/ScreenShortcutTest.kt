/*
 * Checks three things about shortcuts on a Compose application window: they fire only for the
 * event kind they were registered for, they stop once removed, and they survive the window
 * closing. Each test runs on the Swing event thread through invokeAndWait. Each builds a real
 * ComposeWindow and disposes it in finally, so a failed assertion does not leave the frame open.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.awt.event.WindowEvent
import compose.navigation.navigateBack
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScreenShortcutTest {
    /**
     * A single Escape key-down event is shared by both tests. Building a KeyEvent this way needs
     * the internal opt-in.
     */
    @OptIn(InternalComposeUiApi::class)
    private val escape = KeyEvent(key = Key.Escape, type = KeyEventType.KeyDown)

    @Test
    fun `a shortcut runs on its own event kind only, and not once removed`() = SwingUtilities.invokeAndWait {
        val frame = ComposeWindow()
        try {
            val window = ToolboxWindow.ComposeApplicationWindow(frame, null)
            var runs = 0
            val shortcut = window.addShortcut(navigateBack, onPreviewEvent = false) { runs++ }
            // The shortcut is registered with onPreviewEvent = false. The preview pass therefore
            // returns false, while the normal pass runs the action once and reports the event
            // handled.
            assertFalse(window.onPreviewKeyEvent(escape))
            assertTrue(window.onKeyEvent(escape))
            assertEquals(1, runs)
            window.removeShortcut(shortcut)
            // After removeShortcut the same event goes unhandled, and the counter stays at 1.
            assertFalse(window.onKeyEvent(escape))
            assertEquals(1, runs)
        } finally {
            frame.dispose()
        }
    }

    @Test
    fun `closing the window keeps its shortcuts for when it is shown again`() = SwingUtilities.invokeAndWait {
        val frame = ComposeWindow()
        try {
            val window = ToolboxWindow.ComposeApplicationWindow(frame, null)
            window.addShortcut(navigateBack, onPreviewEvent = false) {}
            // The synthetic WINDOW_CLOSING event runs the frame's close handling. Afterwards the
            // shortcut must still handle Escape, and the wrapper must still hold the same frame.
            frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
            assertTrue(window.onKeyEvent(escape))
            assertEquals(frame, window.window)
        } finally {
            frame.dispose()
        }
    }
}
