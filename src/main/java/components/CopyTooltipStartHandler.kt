/*
 * Handles pointer events without reading their contents. On every event it calls
 * copyTooltipStartShowing with the stored coroutine scope, the showingJob state, delayMillis and
 * the visibility state.
 */
package components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CopyTooltipStartHandler(
    private val coroutineScope: CoroutineScope,
    private val showingJob: MutableState<Job?>,
    private val delayMillis: Int,
    private val isVisible: MutableState<Boolean>
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        copyTooltipStartShowing(coroutineScope, showingJob, delayMillis, isVisible)
    }
}
