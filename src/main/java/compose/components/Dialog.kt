/*
 * Wraps AlertDialog as a two-button confirmation with a title and description. Each choice is
 * reported with the UI generator that caused it.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import jewel.Button
import jewel.unit

@Composable
fun Dialog(
    title: String,
    description: String,
    onAction: (UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    buttonText: String,
    onCancelText: String,
    onCancel: (UIGenerator) -> Unit,
) {
    // Dismissing the dialog outside its buttons is treated as a cancel and is also reported as
    // MOUSE.
    AlertDialog(
        onDismissRequest = { onCancel(UIGenerator.MOUSE) },
        modifier = modifier,
        title = { Text(title) },
        text = { Text(description) },
        buttons = {
            Row(
                Modifier.fillMaxWidth().padding(2.unit),
                horizontalArrangement = Arrangement.spacedBy(1.unit, androidx.compose.ui.Alignment.End),
            ) {
                Button(onCancelText, { onCancel(UIGenerator.MOUSE) })
                // The action button is placed last at the right end, styled as primary and
                // requested as focused.
                Button(buttonText, { onAction(UIGenerator.MOUSE) }, primary = true, focused = true)
            }
        },
    )
}
