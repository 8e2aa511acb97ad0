/*
 * Draws one line of body1 text in the ambient content color.
 */
package jewel

import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Label(text: String, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The color follows whatever JewelTheme or an enclosing Surface provided. Disabling only
    // lowers the alpha to the Material disabled level and keeps the hue.
    val color = LocalContentColor.current
    Text(
        text,
        modifier = modifier,
        color = if (enabled) color else color.copy(alpha = ContentAlpha.disabled),
        style = MaterialTheme.typography.body1,
    )
}
