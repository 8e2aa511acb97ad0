/*
 * Builds a few vector icons on a 16 by 16 viewport. Each icon is one black-filled path assembled
 * from small rectangle and circle helpers and exposed as an extension property on Icon. Each icon
 * is built lazily on its first read, and later reads return that same ImageVector.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

// Icons drawn on a 16x16 grid in black and tinted by the Icon composable.

private fun placeholder(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 16.dp, 16.dp, 16f, 16f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

/**
 * A closed rectangle traced from the top-left corner through top-right, bottom-right and
 * bottom-left.
 */
private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) {
    moveTo(left, top); lineTo(right, top); lineTo(right, bottom); lineTo(left, bottom); close()
}

/**
 * A full circle cannot be a single arc because its start and end points coincide. It is therefore
 * drawn as two half arcs, from the left edge to the right edge and back again.
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx + r, y1 = cy)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx - r, y1 = cy)
    close()
}

private val externalLink: ImageVector by lazy {
    placeholder("ExternalLink") {
        // an arrow pointing up and to the right
        moveTo(7f, 2f); lineTo(14f, 2f); lineTo(14f, 9f); close()
        // A slanted band running from about (3.5,11) up to (12.5,5) forms the arrow's shaft below
        // the triangular head.
        moveTo(11f, 3.5f); lineTo(12.5f, 5f); lineTo(5f, 12.5f); lineTo(3.5f, 11f); close()
    }
}

private val space: ImageVector by lazy {
    placeholder("Space") { rect(2f, 2f, 14f, 14f) }
}

private val settingsIcon: ImageVector by lazy {
    placeholder("Settings") {
        circle(8f, 8f, 6f)
        // The two bars are 2 units wide and run from 0.5 to 15.5. That makes them stick out 1.5
        // units beyond the 6-unit circle on every side.
        rect(7f, 0.5f, 9f, 15.5f)
        rect(0.5f, 7f, 15.5f, 9f)
    }
}

private val contextHelpIcon: ImageVector by lazy {
    placeholder("ContextHelp") {
        circle(8f, 8f, 7f)
    }
}

val Icon.ExternalLink: ImageVector get() = externalLink
val Icon.Space: ImageVector get() = space
val Icon.settings: ImageVector get() = settingsIcon
val Icon.contextHelp: ImageVector get() = contextHelpIcon
