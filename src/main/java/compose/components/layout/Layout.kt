/*
 * List and card building blocks. ItemTitle and getTitleIconContent share one inline-content id:
 * the title appends a placeholder under that id and the map supplies the composable drawn there,
 * so both are needed for the icon to show. LargeItem and Card lay out an icon, a text column and
 * actions in one row, with the text column taking the leftover width. ItemMenu keeps its open
 * state itself, while CollapsibleColumn leaves it to its caller.
 */
package compose.components.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.DropdownMenu
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import compose.components.MoreIcon
import compose.components.decorations.SecondaryText
import jewel.DropdownItem
import jewel.DropdownItems
import jewel.unit

/**
 * Same values as DefaultFieldPaddings, kept as a separate constant.
 */
val DefaultItemContentPadding = PaddingValues(horizontal = 2.unit, vertical = 1.unit)

private const val TITLE_ICON_ID = "titleIcon"

/**
 * The placeholder reserves a 1.2em square centred on the text line, so the icon scales with the
 * title's font size.
 */
fun getTitleIconContent(icon: @Composable () -> Unit): Map<String, InlineTextContent> = mapOf(
    TITLE_ICON_ID to InlineTextContent(Placeholder(1.2.em, 1.2.em, PlaceholderVerticalAlign.Center)) { icon() }
)

@Composable
fun ItemTitle(
    text: String,
    showIcon: Boolean = false,
    iconDescription: String? = null,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
) {
    val annotated = buildAnnotatedString {
        append(text)
        // With showIcon false no placeholder is appended, so any inlineContent passed in has
        // nothing to fill.
        if (showIcon) {
            append(' ')
            // The alternate text is used for accessibility and is drawn in place of the icon if
            // inlineContent has no entry for the id; it is empty when no description is given.
            appendInlineContent(TITLE_ICON_ID, iconDescription ?: "")
        }
    }
    Text(annotated, style = MaterialTheme.typography.subtitle1, inlineContent = inlineContent)
}

private val LARGE_ITEM_ICON_SIZE = 5.unit

@Composable
fun LargeItem(
    title: @Composable () -> Unit,
    onClick: () -> Unit,
    icon: @Composable (Dp) -> Unit,
    actions: @Composable () -> Unit = {},
    details: @Composable () -> Unit = {},
) {
    // The whole row is one click target; clickable comes before padding, so the padded edges
    // respond to clicks too.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(DefaultItemContentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon slot receives the size instead of being sized here, so the slot itself must
        // apply it.
        icon(LARGE_ITEM_ICON_SIZE)
        // weight(1f) gives the title and details column all the width the icon and actions leave.
        Column(Modifier.weight(1f).padding(horizontal = 1.5.unit)) {
            title()
            details()
        }
        actions()
    }
}

@Composable
fun ItemMenu(contentDescription: String, items: List<DropdownItem<String>>, onClick: (String) -> Unit) {
    // The open state is local and not saved; the menu starts closed each time ItemMenu enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) { MoreIcon(contentDescription) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownItems(items) {
                // The menu closes first, then the chosen item's value is passed to onClick.
                expanded = false
                onClick(it)
            }
        }
    }
}

@Composable
fun AccordionSwitch(hasConnectedServices: Boolean, content: @Composable () -> Unit) {
    // With no connected services nothing is emitted, not even an empty column.
    if (hasConnectedServices) {
        Column(Modifier.fillMaxWidth()) { content() }
    }
}

/**
 * Unlike CollapsibleSection it holds no state: the caller owns expanded and must flip it in
 * onToggle, or clicks change nothing.
 */
@Composable
fun CollapsibleColumn(
    title: String,
    onToggle: () -> Unit,
    expanded: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(DefaultItemContentPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (expanded) "\u25BE" else "\u25B8", Modifier.width(2.unit))
            Text(title, style = MaterialTheme.typography.subtitle2)
        }
        AnimatedVisibility(expanded) {
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

@Composable
fun Zebra(padding: Dp, content: @Composable ColumnScope.() -> Unit) {
    // Spaces children by padding only between them, with no gap before the first or after the
    // last.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(padding), content = content)
}

@Composable
fun Card(
    title: String,
    header: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    icon: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    description: String? = null,
) {
    // With zero elevation the card stands apart only by its surface color and rounded corners.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(1.unit), elevation = 0.unit) {
        Column(Modifier.padding(contentPadding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The six-unit icon box and its spacer are both left out when icon is null, so the
                // title starts flush.
                if (icon != null) {
                    Box(Modifier.size(6.unit), contentAlignment = Alignment.Center) { icon() }
                    Spacer(Modifier.width(1.5.unit))
                }
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.h6)
                    description?.let { SecondaryText(it) }
                    header?.invoke()
                }
                // actions receive the title row's RowScope, so they can use weight or alignment
                // within that row.
                actions?.invoke(this)
            }
            // The spacer is added only with content, so a card with only a title has no gap below.
            if (content != null) {
                Spacer(Modifier.size(1.unit))
                content()
            }
        }
    }
}
