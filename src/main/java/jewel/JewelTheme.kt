/*
 * Defines a light and a dark Material palette. JewelTheme picks one of them by a flag and installs
 * it as the MaterialTheme colors. It also makes that palette's onBackground the default content
 * color for everything composed inside.
 */
package jewel

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

val lightTheme: Colors = lightColors(
    primary = Color(0xFF3574F0),
    primaryVariant = Color(0xFF2B5FC7),
    secondary = Color(0xFF2A6ADF),
    background = Color(0xFFF7F8FA),
    surface = Color(0xFFFFFFFF),
    error = Color(0xFFDB3B4B),
    onError = Color(0xFFDB3B4B),
    onBackground = Color(0xFF000000),
    onSurface = Color(0xFF000000),
)

val darkTheme: Colors = darkColors(
    primary = Color(0xFF3574F0),
    primaryVariant = Color(0xFF2B5FC7),
    secondary = Color(0xFF589DF6),
    background = Color(0xFF1E1F22),
    surface = Color(0xFF2B2D30),
    error = Color(0xFFE55765),
    onError = Color(0xFFE55765),
    onPrimary = Color(0xFFFFFFFF),
    onBackground = Color(0xFFDFE1E5),
    onSurface = Color(0xFFDFE1E5),
)

@Composable
fun JewelTheme(isDark: Boolean, content: @Composable () -> Unit) {
    val colors = if (isDark) darkTheme else lightTheme
    MaterialTheme(colors = colors) {
        // Readers of LocalContentColor, such as Label, get the palette's foreground this way. In
        // dark mode that is 0xFFDFE1E5 text, and in light mode it is black.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}
