/*
 * A small button that draws a copy icon and puts the given text on the system clipboard when
 * clicked. Hovering shows a popup below the button, after a delay, with the text; after a press,
 * the popup shows the text behind a check mark. Visibility, text, bounds and the pending show job
 * are remembered MutableStates shared by the pointer handlers. The helpers in this file take these
 * states as parameters: one starts the delayed show, one hides and resets when the pointer leaves
 * the button's bounds, and one swaps in the copied text.
 */
package components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The button's side length; the popup is also offset downward by this height.
 */
val COPY_BUTTON_SIZE = 3.unit

private const val TOOLTIP_DELAY_MILLIS = 500

/**
 * Prefixed to the text shown after a press.
 */
private const val COPIED_MARK = "\u2713 "

internal fun copyTooltipSetParentBounds(parentBounds: MutableState<Rect>, bounds: Rect) {
    parentBounds.value = bounds
}

internal fun copyTooltipParentBounds(parentBounds: MutableState<Rect>): Rect = parentBounds.value

internal fun copyTooltipSetPopupPosition(popupPosition: MutableState<Offset>, position: Offset) {
    popupPosition.value = position
}

internal fun copyTooltipPopupPosition(popupPosition: MutableState<Offset>): Offset = popupPosition.value

/**
 * Throws if the event has no changes, since first is called on the change list.
 */
internal fun PointerEvent.getPosition(): Offset = changes.first().position

/**
 * Cancelling the previous job first means only one delayed show is pending. If the job is
 * cancelled during the delay, the tooltip never becomes visible.
 */
internal fun copyTooltipStartShowing(
    coroutineScope: CoroutineScope,
    showingJob: MutableState<Job?>,
    delayMillis: Int,
    isVisible: MutableState<Boolean>,
) {
    showingJob.value?.cancel()
    showingJob.value = coroutineScope.launch {
        delay(delayMillis.toLong())
        isVisible.value = true
    }
}

/**
 * Positions inside the parent bounds leave everything as is. Otherwise the pending show is
 * cancelled, the tooltip is hidden and its text goes back to the default, so the next hover does
 * not show the copied mark.
 */
internal fun copyTooltipHideIfNotHovered(
    parentBounds: MutableState<Rect>,
    defaultTooltipText: String,
    showingJob: MutableState<Job?>,
    isVisible: MutableState<Boolean>,
    tooltipText: MutableState<String>,
    position: Offset,
) {
    if (parentBounds.value.contains(position)) return
    showingJob.value?.cancel()
    showingJob.value = null
    isVisible.value = false
    tooltipText.value = defaultTooltipText
}

/**
 * Can be used as the down callback: any press switches the tooltip to the copied text.
 */
internal class CopyTooltipDownHandler(
    private val copiedTooltipText: String,
    private val tooltipText: MutableState<String>,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        tooltipText.value = copiedTooltipText
    }
}

/**
 * With requireUnconsumed = false, a press is reported even when another modifier has already
 * consumed it.
 */
internal suspend fun detectDown(scope: PointerInputScope, onDown: (Offset) -> Unit) {
    scope.awaitEachGesture {
        onDown(awaitFirstDown(requireUnconsumed = false).position)
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CopyToClipboardButton(text: String) {
    val coroutineScope = rememberCoroutineScope()
    val parentBounds = remember { mutableStateOf(Rect.Zero) }
    val popupPosition = remember { mutableStateOf(Offset.Zero) }
    val showingJob = remember { mutableStateOf<Job?>(null) }
    val isVisible = remember { mutableStateOf(false) }
    val defaultTooltipText = text
    // Keyed on text, so a new text resets the tooltip instead of keeping the old copied message.
    val tooltipText = remember(text) { mutableStateOf(defaultTooltipText) }
    // The button size is converted to pixels because the popup offset is an IntOffset.
    val buttonHeight = with(LocalDensity.current) { COPY_BUTTON_SIZE.roundToPx() }

    Box(
        Modifier
            .size(COPY_BUTTON_SIZE)
            .onGloballyPositioned(CopyTooltipBoundsListener(parentBounds))
            .onPointerEvent(
                PointerEventType.Enter,
                onEvent = CopyTooltipStartHandler(coroutineScope, showingJob, TOOLTIP_DELAY_MILLIS, isVisible),
            )
            .onPointerEvent(
                PointerEventType.Move,
                onEvent = CopyTooltipHoverHandler(parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText),
            )
            .onPointerEvent(
                PointerEventType.Exit,
                onEvent = CopyTooltipExitHandler(parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText),
            )
            .pointerInput(text) { copyTooltipPointerInput(COPIED_MARK + text, tooltipText) }
            .clickable { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) },
        contentAlignment = Alignment.Center,
    ) {
        CopyIcon()
        if (isVisible.value) {
            // A vertical offset of one button height places the popup just below the button.
            Popup(offset = IntOffset(0, buttonHeight)) {
                Surface(
                    Modifier
                        .onGloballyPositioned(CopyTooltipPositionListener(popupPosition))
                        .onPointerEvent(
                            PointerEventType.Move,
                            onEvent = CopyTooltipHideHandler1(
                                popupPosition, parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText,
                            ),
                        )
                        .onPointerEvent(
                            PointerEventType.Exit,
                            onEvent = CopyTooltipHideHandler2(
                                popupPosition, parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText,
                            ),
                        ),
                    shape = RoundedCornerShape(0.25.unit),
                    elevation = 0.5.unit,
                ) {
                    Text(tooltipText.value, Modifier.padding(0.5.unit))
                }
            }
        }
    }
}

@Composable
private fun CopyIcon() {
    val color = LocalContentColor.current
    Canvas(Modifier.size(2.unit)) {
        // Two squares, each 65% of the smaller side, overlap at opposite corners, with a stroke of
        // a tenth of that side. On a 20 by 20 canvas each square is 13 wide with a stroke of 2.
        // One square starts at x 7 along the top, the other at y 7 along the left.
        val side = size.minDimension * 0.65f
        val stroke = Stroke(size.minDimension / 10)
        drawRect(color, Offset(size.width - side, 0f), Size(side, side), style = stroke)
        drawRect(color, Offset(0f, size.height - side), Size(side, side), style = stroke)
    }
}
