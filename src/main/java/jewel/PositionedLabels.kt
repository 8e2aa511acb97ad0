package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Text labels padded on one side, meant to sit to the left or to the right of a control.
 */
object PositionedLabels {
    @Composable
    fun left(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
        Label(
            modifier = modifier.padding(end = 1.unit),
            text = text,
            enabled = enabled
        )
    }

    @Composable
    fun right(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
        Label(
            modifier = modifier.padding(start = 1.unit),
            text = text,
            enabled = enabled
        )
    }
}
