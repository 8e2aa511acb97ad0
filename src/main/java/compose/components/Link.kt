/*
 * A text link that tracks hover through one interaction source and recolors and underlines itself
 * on hover. On click it runs a callback and optionally opens a URI, and it can show an
 * external-link icon. LinkButton, HomepageLink and ToolLink are thin presets over it.
 */
package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import jewel.ExternalLinkIcon
import jewel.unit

@Composable
fun Link(
    text: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    primary: Boolean = false,
    href: String? = null,
    external: Boolean = false,
    disabled: Boolean = false,
) {
    val uriHandler = LocalUriHandler.current
    // hoverable and clickable share this one source, so the hover state collected below comes from
    // the same pointer the click handler sees.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Disabled takes priority over hover: a disabled link keeps the dimmed content color.
    // Otherwise the link is primary while hovered and secondary at rest.
    val color = when {
        disabled -> LocalContentColor.current.copy(alpha = ContentAlpha.disabled)
        hovered -> MaterialTheme.colors.primary
        else -> MaterialTheme.colors.secondary
    }
    Row(
        modifier
            .hoverable(interactionSource, enabled = !disabled)
            .pointerHoverIcon(if (disabled) PointerIcon.Default else PointerIcon.Hand)
            .clickable(interactionSource, indication = null, enabled = !disabled) {
                // onClick runs before the URI opens; with no href, only the callback runs.
                onClick()
                href?.let { uriHandler.openUri(it) }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = color,
            style = textStyle,
            fontWeight = if (primary) FontWeight.Bold else null,
            textDecoration = if (hovered && !disabled) TextDecoration.Underline else null,
        )
        if (external) {
            ExternalLinkIcon(Modifier.padding(start = 0.25.unit))
        }
    }
}

@Composable
fun LinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Link(text, onClick, modifier)
}

@Composable
fun HomepageLink(text: String, url: String, onClick: () -> Unit) {
    // Always opens url and shows the external icon, with vertical padding to separate stacked
    // links.
    Link(text, onClick, Modifier.padding(vertical = 0.5.unit), href = url, external = true)
}

@Composable
fun ToolLink(link: ApplicationManagerModelAdditionalLink, primary: Boolean, onClick: () -> Unit) {
    // Uses the link's name as the text and its link as the href; primary makes the text bold.
    Link(link.name, onClick, Modifier.padding(vertical = 0.5.unit), primary = primary, href = link.link, external = true)
}
