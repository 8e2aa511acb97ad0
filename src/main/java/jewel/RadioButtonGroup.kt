/*
 * Renders a vertical group of radio rows from RadioItem values. The caller owns the selection: it
 * passes the current value in as selected and receives picks through onSelect. The whole row is
 * the click target. Each row shows the label and, when present, a caption-styled description.
 */
package jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role

/**
 * One option in the group. color only tints the description and has no effect when description is
 * null.
 */
class RadioItem<T>(
    val label: String,
    val value: T,
    val description: String? = null,
    val color: Color? = null,
)

@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selected: T?,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    Column(modifier) {
        items.forEach { item ->
            val isSelected = item.value == selected
            Row(
                Modifier
                    .selectable(isSelected, role = Role.RadioButton) { onSelect(item.value) }
                    .padding(vertical = 0.25.unit),
                verticalAlignment = Alignment.Top,
            ) {
                RadioButton(selected = isSelected, onClick = null)
                Column(Modifier.padding(start = 1.unit)) {
                    Text(item.label, style = MaterialTheme.typography.body1)
                    item.description?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.caption,
                            color = item.color ?: LocalContentColor.current.copy(alpha = ContentAlpha.medium),
                        )
                    }
                }
            }
        }
    }
}
