/*
 * Holds one list row; its content receives a Boolean, and onEnter defaults to no-op.
 */
package compose.components

import androidx.compose.runtime.Composable

data class ListItem(
    val key: String,
    val isHeader: Boolean = false,
    val onEnter: () -> Unit = {},
    val content: @Composable ((Boolean) -> Unit),
)
