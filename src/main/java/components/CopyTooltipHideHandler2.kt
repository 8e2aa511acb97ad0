package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Job

// Pointer handler for the tooltip popup: the event position is relative to the popup,
// so it is shifted by the popup position before checking whether the parent is still hovered.
internal class CopyTooltipHideHandler2(
    private val popupPositionDelegate: MutableState<Offset>,
    private val parentBoundsDelegate: MutableState<Rect>,
    private val defaultTooltipText: String,
    private val showingJobDelegate: MutableState<Job?>,
    private val isVisibleDelegate: MutableState<Boolean>,
    private val tooltipTextDelegate: MutableState<String>
) : Lambda<Unit>(2), (AwaitPointerEventScope, PointerEvent) -> Unit {

    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        copyTooltipHideIfNotHovered(
            parentBoundsDelegate,
            defaultTooltipText,
            showingJobDelegate,
            isVisibleDelegate,
            tooltipTextDelegate,
            copyTooltipPopupPosition(
                popupPositionDelegate
            )
                    + event.getPosition()
        )
    }
}
