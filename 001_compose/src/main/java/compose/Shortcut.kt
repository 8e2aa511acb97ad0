package compose

import compose.navigation.Hotkey

/** A window-wide [hotkey] that runs [action], before the focused element sees the key when [isOnPreviewEvent]. */
class Shortcut(val hotkey: Hotkey, val isOnPreviewEvent: Boolean, val action: () -> Unit)
