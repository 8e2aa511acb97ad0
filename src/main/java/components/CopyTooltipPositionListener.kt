/*
 * Serves as a layout callback: each call passes the node's position in the window, with the
 * popupPosition state, to copyTooltipSetPopupPosition.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

internal class CopyTooltipPositionListener(
    private val popupPosition: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        copyTooltipSetPopupPosition(popupPosition, coordinates.positionInWindow())
    }
}
