/*
 * Renders a labelled checkbox inside a Field, with an optional indented description built from a
 * hint, custom details, or both. The whole row toggles the value, and the checkbox only reflects
 * the value passed in, so the caller must store the new value for the box to change.
 */
package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import compose.components.decorations.SecondaryText
import jewel.unit

@Composable
fun BooleanPreference(
    label: String,
    value: Boolean,
    onValueChange: (Boolean) -> Unit,
    hint: String? = null,
    details: (@Composable () -> Unit)? = null,
) {
    // When there is neither a hint nor details, the description slot is passed as null, so Field
    // adds no description area at all.
    Field(
        description = if (hint == null && details == null) null else {
            {
                Column(Modifier.padding(start = 4.unit)) {
                    hint?.let { SecondaryText(it) }
                    details?.invoke()
                }
            }
        },
    ) {
        // toggleable makes the label and the box one click target with checkbox semantics, and
        // calls onValueChange with the negated value: a click on false reports true.
        Row(
            Modifier.toggleable(value, role = Role.Checkbox, onValueChange = onValueChange),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange stops the Checkbox from handling clicks itself, leaving the
            // row as the only handler.
            Checkbox(checked = value, onCheckedChange = null)
            Text(label, Modifier.padding(start = 1.unit))
        }
    }
}
