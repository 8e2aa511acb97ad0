package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/**
 * Parameterless callback run when a registered hotkey is pressed; it extends JNA Callback so it
 * can also be passed to native code.
 */
fun interface HotkeyCallback : Callback {
  fun invoke()
}
