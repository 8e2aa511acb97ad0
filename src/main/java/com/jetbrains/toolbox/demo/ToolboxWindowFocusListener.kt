/*
 * Turns window focus changes into show and hide callbacks. In window mode, gaining focus calls
 * onShown (even when isEnabled is false) and losing focus does nothing. Otherwise, gaining focus
 * does nothing and losing it calls onHidden with the ComposeWindow. That happens only when
 * isEnabled is true and the event's window is a ComposeWindow.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

class ToolboxWindowFocusListener(
    private val windowMode: Boolean,
    private val onShown: () -> Unit,
    private val onHidden: (ComposeWindow) -> Unit
) : WindowFocusListener {
    var isEnabled: Boolean = true

    override fun windowGainedFocus(e: WindowEvent) {
        if (windowMode) {
            onShown()
        }
    }

    override fun windowLostFocus(e: WindowEvent) {
        if (!isEnabled || windowMode) return
        val window = e.window as? ComposeWindow ?: return
        // focus moving into one of the window's own dialogs does not hide it
        if (e.oppositeWindow?.owner == window) return
        onHidden(window)
    }
}
