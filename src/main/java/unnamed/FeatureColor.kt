/*
 * Pairs a light and a dark colour and picks one during composition from MaterialTheme's isLight
 * flag.
 */
package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class FeatureColor(val light: Color, val dark: Color = light) {
    val current: Color
        @Composable
        get() = if (MaterialTheme.colors.isLight) light else dark
}
