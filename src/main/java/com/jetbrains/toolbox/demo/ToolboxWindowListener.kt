/*
 * Forwards AWT window lifecycle events to optional callbacks that each receive the event's window
 * as a ComposeWindow. Every WindowListener method looks up its own constructor lambda and invokes
 * it when present. A callback left null makes its event a no-op, so callers supply only the events
 * they care about.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowEvent
import java.awt.event.WindowListener

class ToolboxWindowListener(
    private val onWindowOpened: ((ComposeWindow) -> Unit)? = null,
    private val onWindowClosing: ((ComposeWindow) -> Unit)? = null,
    private val onWindowClosed: ((ComposeWindow) -> Unit)? = null,
    private val onWindowIconified: ((ComposeWindow) -> Unit)? = null,
    private val onWindowDeiconified: ((ComposeWindow) -> Unit)? = null,
    private val onWindowActivated: ((ComposeWindow) -> Unit)? = null,
    private val onWindowDeactivated: ((ComposeWindow) -> Unit)? = null
) : WindowListener {

    override fun windowOpened(e: WindowEvent) {
        // The safe call skips argument evaluation when the callback is null, so an unset callback
        // never performs the cast.
        onWindowOpened?.invoke(windowFromEvent(e))
    }

    override fun windowClosing(e: WindowEvent) {
        onWindowClosing?.invoke(windowFromEvent(e))
    }

    override fun windowClosed(e: WindowEvent) {
        onWindowClosed?.invoke(windowFromEvent(e))
    }

    override fun windowIconified(e: WindowEvent) {
        onWindowIconified?.invoke(windowFromEvent(e))
    }

    override fun windowDeiconified(e: WindowEvent) {
        onWindowDeiconified?.invoke(windowFromEvent(e))
    }

    override fun windowActivated(e: WindowEvent) {
        onWindowActivated?.invoke(windowFromEvent(e))
    }

    override fun windowDeactivated(e: WindowEvent) {
        onWindowDeactivated?.invoke(windowFromEvent(e))
    }

    companion object {
        /**
         * The unchecked cast throws ClassCastException if this listener is attached to a window
         * that is not a ComposeWindow.
         */
        private fun windowFromEvent(e: WindowEvent): ComposeWindow = e.window as ComposeWindow
    }
}
