/*
 * Shared visual helpers: a 150 ms tween used for both fade directions, text dimmed to medium
 * alpha, and a fade-only visibility wrapper built on that tween.
 */
package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor

/**
 * Generic so one definition serves any animated value type; 150 ms with tween's default easing.
 */
fun <T> defaultTween(): TweenSpec<T> = tween(durationMillis = 150)

@Composable
fun SecondaryText(text: String, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current) {
    // Only the alpha of whatever content color is current is changed, so the hue still follows the
    // surrounding theme or provider.
    Text(text, modifier, color = LocalContentColor.current.copy(alpha = ContentAlpha.medium), style = style)
}

@Composable
fun FadeInOut(visible: Boolean, content: @Composable AnimatedVisibilityScope.() -> Unit) {
    // Each direction gets its own fresh tween; the transition only fades, with no size or slide
    // change.
    AnimatedVisibility(visible, enter = fadeIn(defaultTween()), exit = fadeOut(defaultTween()), content = content)
}
