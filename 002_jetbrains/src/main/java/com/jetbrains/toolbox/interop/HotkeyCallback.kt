package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/** Called when a registered global hotkey is pressed. */
fun interface HotkeyCallback : Callback {
  fun invoke()
}
