/*
 * A clickable header row with a disclosure glyph and a title that shows or hides its content with
 * animation. The open state lives inside this composable and is saved per label. Callers hear only
 * about openings, through onExpand; they never receive closings and cannot set the state from
 * outside.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import jewel.unit

@Composable
fun CollapsibleSection(
    label: String,
    onExpand: (UIGenerator) -> Unit,
    initiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed by label, so a different label starts again from initiallyExpanded; initiallyExpanded
    // is read only when the state is first created.
    var expanded by rememberSaveable(label) { mutableStateOf(initiallyExpanded) }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    expanded = !expanded
                    // Only the closed-to-open change is reported, always tagged MOUSE; collapsing
                    // reports nothing.
                    if (expanded) onExpand(UIGenerator.MOUSE)
                }
                .padding(DefaultFieldPaddings),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed width keeps the title in the same place whichever glyph is shown.
            Text(if (expanded) "\u25BE" else "\u25B8", Modifier.width(2.unit))
            Text(label, style = MaterialTheme.typography.subtitle1)
        }
        // Uses AnimatedVisibility's default enter and exit transitions, not defaultTween.
        AnimatedVisibility(expanded) {
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}
