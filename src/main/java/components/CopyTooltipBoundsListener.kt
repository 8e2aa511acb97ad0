/*
 * Serves as a layout callback: each call passes the node's bounds in window coordinates, with the
 * shared parentBounds state, to copyTooltipSetParentBounds.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class CopyTooltipBoundsListener(
    private val parentBounds: MutableState<Rect>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        copyTooltipSetParentBounds(parentBounds, coordinates.boundsInWindow())
    }
}
