/*
 * Gives Modifier a cursor(icon) shorthand that sets the pointer icon shown while hovering.
 */
package compose.jewel

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

fun Modifier.cursor(icon: PointerIcon): Modifier = pointerHoverIcon(icon)
