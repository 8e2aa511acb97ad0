/*
 * An IntSize supplier that never returns. Every call throws IllegalStateException with a message
 * decoded once.
 */
package compose.components

import androidx.compose.ui.unit.IntSize

internal object ViewportSizeFallback : () -> IntSize {
    private val viewportSizeErrorMessage =
        "".output(0x67, 52, intArrayOf(11, 3, 9, 7, 21, 78, 103))

    override fun invoke(): IntSize {
        throw IllegalStateException(viewportSizeErrorMessage)
    }
}
