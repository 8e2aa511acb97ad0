/*
 * A ScrollState supplier that never returns. Each call throws IllegalStateException with a message
 * decoded once, when the object initializes.
 */
package compose.components

import androidx.compose.foundation.ScrollState

internal object ScrollStateFallback : () -> ScrollState {
    private val scrollStateErrorMessage =
        "".output(0x65, 57, intArrayOf(87, 73, 99, 68, 46, 27, 101))

    override fun invoke(): ScrollState {
        throw IllegalStateException(scrollStateErrorMessage)
    }
}
