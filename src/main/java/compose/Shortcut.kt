/*
 * Pairs a hotkey with its action and whether it fires on preview events.
 */
package compose

import compose.navigation.Hotkey

class Shortcut(val hotkey: Hotkey, val isOnPreviewEvent: Boolean, val action: () -> Unit)
