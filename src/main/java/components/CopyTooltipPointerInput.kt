package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Waits for presses on the component via [detectDown], handing them to a
 * handler built from the copied tooltip text and the tooltip text state.
 */
internal suspend fun PointerInputScope.copyTooltipPointerInput(
    copiedTooltipText: String,
    tooltipText: MutableState<String>
) {
    detectDown(this, CopyTooltipDownHandler(copiedTooltipText, tooltipText))
}
