/*
 * Reports whether the dark theme is in effect.
 */
package com.jetbrains.toolbox

interface ThemeManager {
    val isDarkTheme: Boolean
}
