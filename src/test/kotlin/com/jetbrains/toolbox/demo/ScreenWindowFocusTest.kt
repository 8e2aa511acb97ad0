/*
 * Checks when the focus listener calls its shown and hidden callbacks in popup mode and in window
 * mode. withWindow runs each test on the Swing event thread with a fresh ComposeWindow as the
 * event source and disposes it afterwards. The callbacks only count calls in the two fields.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

class ScreenWindowFocusTest {
    private var shown = 0
    private var hidden = 0

    private fun withWindow(block: (ComposeWindow) -> Unit) = SwingUtilities.invokeAndWait {
        val window = ComposeWindow()
        try {
            block(window)
        } finally {
            window.dispose()
        }
    }

    private fun listener(windowMode: Boolean) = ToolboxWindowFocusListener(windowMode, { shown++ }, { hidden++ })

    @Test
    fun `the popup window hides when it loses focus, unless focus loss is prevented`() = withWindow { window ->
        val listener = listener(windowMode = false)
        // In popup mode a focus loss calls the hidden callback once.
        listener.windowLostFocus(WindowEvent(window, WindowEvent.WINDOW_LOST_FOCUS))
        assertEquals(1, hidden)
        // With isEnabled false, the second focus loss is ignored and hidden stays at 1.
        listener.isEnabled = false
        listener.windowLostFocus(WindowEvent(window, WindowEvent.WINDOW_LOST_FOCUS))
        assertEquals(1, hidden)
    }

    @Test
    fun `in window mode losing focus does not hide, gaining it counts as shown`() = withWindow { window ->
        val listener = listener(windowMode = true)
        // In window mode a focus loss leaves hidden at 0, and a focus gain raises shown to 1.
        listener.windowLostFocus(WindowEvent(window, WindowEvent.WINDOW_LOST_FOCUS))
        listener.windowGainedFocus(WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS))
        assertEquals(0, hidden)
        assertEquals(1, shown)
    }
}
