/*
 * Applies macOS native window setup, removing the title bar through the window's native handle.
 */
package com.jetbrains.toolbox.platform

import androidx.compose.ui.awt.ComposeWindow
import com.jetbrains.toolbox.interop.NativeInteropMacOs

fun setupWindowPlatformSpecific(window: ComposeWindow, windowMode: Boolean) {
    NativeInteropMacOs.removeTitlebar(window.windowHandle)
}
