/*
 * A segmented control: one bordered row of text labels, in which the item whose value equals
 * selected is filled with the primary color. The group keeps no selection of its own; it reports a
 * choice through onSelect and shows whatever selected the caller passes back.
 */
package compose.jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import jewel.unit

/**
 * Items are matched to the selection by equals on value, not by position.
 */
class ToggleButtonItem<T>(val value: T, val label: String)

@Composable
fun <T> ToggleButtonGroup(
    selected: T,
    items: List<ToggleButtonItem<T>>,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    /**
     * The border is one eighth of a unit wide, at 30% of the onSurface color.
     */
    Surface(
        modifier,
        shape = RoundedCornerShape(0.5.unit),
        border = BorderStroke(1.unit / 8, MaterialTheme.colors.onSurface.copy(alpha = 0.3f)),
    ) {
        Row {
            // Comparison uses ==, so items with equal values all show as selected together.
            items.forEach { item ->
                val isSelected = item.value == selected
                // Clicking the item that is already selected does nothing, so onSelect fires only
                // on an actual change.
                Text(
                    item.label,
                    modifier = Modifier
                        .selectable(isSelected, role = Role.Tab) { if (!isSelected) onSelect(item.value) }
                        .background(if (isSelected) MaterialTheme.colors.primary else Color.Transparent)
                        .padding(horizontal = 1.5.unit, vertical = 0.5.unit),
                    color = if (isSelected) MaterialTheme.colors.onPrimary else MaterialTheme.colors.onSurface,
                )
            }
        }
    }
}
