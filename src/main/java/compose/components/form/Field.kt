/*
 * Layout scaffolding for form rows. Field stacks, in this order and inside one padding, an
 * optional header, a row of main content followed by an optional control, an optional description
 * and an optional info balloon, and a slot left null takes no space. LabelEntry and
 * DescriptionEntry are small row wrappers with half a unit of gap below or above, the latter also
 * switching to body2 text at medium alpha.
 */
package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.unit

/**
 * CollapsibleSection also uses this for its header row, so its header and the fields share the
 * same insets.
 */
val DefaultFieldPaddings = PaddingValues(horizontal = 2.unit, vertical = 1.unit)

@Composable
fun Field(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultFieldPaddings,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    control: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    infoBalloon: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier comes first, so the padding sits inside whatever size or background
    // that modifier sets.
    Column(modifier.fillMaxWidth().padding(contentPadding)) {
        header?.invoke(this)
        Row(verticalAlignment = Alignment.CenterVertically) {
            content()
            // The one-unit spacer exists only together with a control, so content alone has no
            // trailing gap.
            if (control != null) {
                Spacer(Modifier.width(1.unit))
                control()
            }
        }
        description?.invoke(this)
        // infoBalloon gets no receiver, so unlike header and description it cannot use ColumnScope
        // modifiers.
        infoBalloon?.invoke()
    }
}

@Composable
fun LabelEntry(content: @Composable () -> Unit) {
    Row(Modifier.padding(bottom = 0.5.unit), verticalAlignment = Alignment.CenterVertically) { content() }
}

@Composable
fun DescriptionEntry(content: @Composable () -> Unit) {
    // Both values are set only for the wrapped content; text inside uses body2 and the current
    // content color with its alpha replaced by medium.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2,
        LocalContentColor provides LocalContentColor.current.copy(alpha = ContentAlpha.medium),
    ) {
        Row(Modifier.padding(top = 0.5.unit), verticalAlignment = Alignment.CenterVertically) { content() }
    }
}
