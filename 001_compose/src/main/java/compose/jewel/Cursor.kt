package compose.jewel

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/** Shows [icon] as the mouse pointer while it is over the element. */
fun Modifier.cursor(icon: PointerIcon): Modifier = pointerHoverIcon(icon)
