/*
 * Handles pointer events by turning each event's position into window coordinates. It then passes
 * that point, the shared tooltip states and the default text to copyTooltipHideIfNotHovered. Its
 * body is the same as CopyTooltipHoverHandler's.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import kotlinx.coroutines.Job

internal class CopyTooltipExitHandler(
    private val parentBounds: MutableState<Rect>,
    private val defaultTooltipText: String,
    private val showingJob: MutableState<Job?>,
    private val isVisible: MutableState<Boolean>,
    private val tooltipText: MutableState<String>
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        // Adds the parent's top-left to the event position, so top-left (100, 50) and pointer (10,
        // 5) give (110, 55).
        val globalPosition = copyTooltipParentBounds(parentBounds).topLeft + event.getPosition()
        copyTooltipHideIfNotHovered(
            parentBounds,
            defaultTooltipText,
            showingJob,
            isVisible,
            tooltipText,
            globalPosition
        )
    }
}
