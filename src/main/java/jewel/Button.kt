/*
 * Wraps Material buttons with a shared look: compact or regular padding and minimum height,
 * outlined, primary or surface colors, no elevation, and optional focus when first shown. Every
 * variant gets a remembered FocusRequester through its modifier, and the focus effect at the end
 * relies on that requester.
 */
package jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.material.Button as MaterialButton

@Composable
fun Button(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    outlined: Boolean = false,
    focused: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    // Remembered so the same requester survives recomposition; the focus effect needs it attached
    // to the button's modifier.
    val focusRequester = remember { FocusRequester() }
    // Compact buttons get 1 by 0.25 units of padding and a 3-unit minimum height; regular buttons
    // get 2 by 0.75 units and 4.
    val padding = if (compact) PaddingValues(horizontal = 1.unit, vertical = 0.25.unit)
    else PaddingValues(horizontal = 2.unit, vertical = 0.75.unit)
    val buttonModifier = modifier
        .focusRequester(focusRequester)
        .heightIn(min = if (compact) 3.unit else 4.unit)
    // outlined takes precedence over primary, so the outlined variant ignores the primary flag.
    if (outlined) {
        // The border is one eighth of a unit wide in the primary color.
        OutlinedButton(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            contentPadding = padding,
            border = BorderStroke(1.unit / 8, MaterialTheme.colors.primary),
        ) { Text(text) }
    } else {
        // Non-primary buttons use the surface and onSurface colors, while primary buttons keep the
        // Material defaults.
        MaterialButton(
            onClick = onClick,
            modifier = buttonModifier,
            enabled = enabled,
            contentPadding = padding,
            elevation = null,
            colors = if (primary) ButtonDefaults.buttonColors()
            else ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.colors.surface,
                contentColor = MaterialTheme.colors.onSurface,
            ),
        ) { Text(text) }
    }
    if (focused) {
        // Keyed on Unit, so focus is requested once when this branch enters composition, not on
        // every recomposition; turning focused on later requests it when the branch first appears.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}
