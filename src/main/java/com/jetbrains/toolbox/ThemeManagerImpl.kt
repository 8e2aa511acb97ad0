/*
 * Works out dark mode from the theme in the current settings on every read; Theme.System defers to
 * the system theme reported by skiko.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Theme
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

class ThemeManagerImpl(private val settingsManager: SettingsManager) : ThemeManager {
    override val isDarkTheme: Boolean
        get() = when (settingsManager.settings.value.ui.theme) {
            Theme.Light -> false
            Theme.Dark -> true
            Theme.System -> currentSystemTheme == SystemTheme.DARK
        }
}
