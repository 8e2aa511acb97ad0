/*
 * Checks copyTooltipHideIfNotHovered, using plain state holders in place of a composition.
 */
package components

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.Job
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UiCopyTooltipTest {
    @Test
    fun tooltipHidesAndResetsOnlyWhenThePointerLeavesTheButton() {
        val bounds = mutableStateOf(Rect(10f, 10f, 34f, 34f))
        val job = mutableStateOf<Job?>(Job())
        val visible = mutableStateOf(true)
        val text = mutableStateOf("copied")

        // The offset (20, 20) lies inside the bounds 10..34, so visibility and text stay
        // unchanged.
        copyTooltipHideIfNotHovered(bounds, "copy", job, visible, text, Offset(20f, 20f))
        assertTrue(visible.value)
        assertEquals("copied", text.value)

        val pending = job.value!!
        // At (40, 20) the pointer is right of 34. The tooltip hides, the text returns to the given
        // default, and the pending job is cancelled.
        copyTooltipHideIfNotHovered(bounds, "copy", job, visible, text, Offset(40f, 20f))
        assertFalse(visible.value)
        assertEquals("copy", text.value)
        assertTrue(pending.isCancelled)
    }
}
