/*
 * Builds tooltip content for Compose desktop. RichTooltip wraps any content in a small elevated
 * surface with body1 as the default text style, and the text and hotkey variants render inside it.
 * BoxWithHotkey subscribes a shortcut for its hotkey and shows that hotkey in the hover tooltip of
 * its content.
 */
package compose.jewel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.components.decorations.SecondaryText
import compose.navigation.Hotkey

import jewel.unit
import unnamed.DisposableShortcutSubscription

@Composable
fun RichTooltip(content: @Composable BoxScope.() -> Unit) = CompositionLocalProvider(
    LocalTextStyle provides MaterialTheme.typography.body1
) {
    Surface(shape = RoundedCornerShape(2.dp), elevation = 0.5.unit) {
        Box(modifier = Modifier.padding(0.5.unit)) {
            content()
        }
    }
}

@Composable
fun TextTooltip(text: String) = RichTooltip {
    Text(text)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TooltipArea(tooltipText: String, content: @Composable () -> Unit) = TooltipArea(
    tooltip = { TextTooltip(tooltipText) },
    content = content
)

@Composable
fun HotkeyTooltip(tooltip: String?, hotkeys: Array<Hotkey>) = RichTooltip {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // A null tooltip drops the label, leaving only the hotkeys.
        tooltip?.let {
            Text(
                it,
                modifier = Modifier.alignByBaseline().padding(end = 1.unit),
            )
        }
        // Hotkeys are joined with no separator using each one's toString; baseline alignment lines
        // this text up with the label.
        SecondaryText(hotkeys.joinToString("") { it.toString() }, modifier = Modifier.alignByBaseline())
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, onAction: () -> Unit, content: @Composable () -> Unit) {
    // Reading through this state lets the shortcut handler call the latest onAction, even if the
    // subscription keeps a lambda from an earlier composition.
    val action by rememberUpdatedState(onAction)
    DisposableShortcutSubscription(hotkey) {
        shortcut(hotkey) { action() }
    }
    TooltipArea(tooltip = { HotkeyTooltip(tooltip, arrayOf(hotkey)) }) {
        content()
    }
}
