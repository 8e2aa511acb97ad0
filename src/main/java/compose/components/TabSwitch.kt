/*
 * Renders a row of tabs over a divider, with the selected tab's page below it. Each tab draws its
 * own label through tabContent and can show a badge. Clicks are reported through onSelect with
 * MOUSE. The selected tab is marked by a line drawn behind its bottom edge.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import jewel.unit

@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedIndex: Int,
    onSelect: (Int, UIGenerator) -> Unit,
    spacing: Dp = 2.unit,
) {
    val underline = MaterialTheme.colors.primary
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(DefaultTabHeight).padding(horizontal = 2.unit),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEachIndexed { index, item ->
                val selected = index == selectedIndex
                // Disabled tabs dim the current content color with the disabled alpha. That color
                // is then passed to tabContent inside the body1 style.
                val color = LocalContentColor.current.let { if (item.enabled) it else it.copy(alpha = ContentAlpha.disabled) }
                // The selected tab is not clickable, so clicking it again does not call onSelect,
                // and disabled tabs do not respond at all.
                Row(
                    item.modifier
                        .clickable(enabled = item.enabled && !selected) { onSelect(index, UIGenerator.MOUSE) }
                        .drawBehind {
                            if (selected) {
                                // The line sits an eighth of a unit above the bottom and is a
                                // quarter unit thick, both converted to pixels at draw time.
                                val y = size.height - 1.unit.toPx() / 8
                                drawLine(underline, Offset(0f, y), Offset(size.width, y), 2.unit.toPx() / 8)
                            }
                        }
                        .padding(vertical = 0.5.unit),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    item.tabContent(MaterialTheme.typography.body1.copy(color = color))
                    // The badge string is shown as onPrimary caption text on a round background in
                    // the underline color.
                    item.badge?.let { badge ->
                        Text(
                            badge,
                            Modifier.padding(start = 0.5.unit).background(underline, CircleShape).padding(horizontal = 0.5.unit),
                            color = MaterialTheme.colors.onPrimary,
                            style = MaterialTheme.typography.caption,
                        )
                    }
                }
            }
        }
        Divider()
        // With getOrNull, an out-of-range selectedIndex such as -1 leaves the page area empty
        // while the tab row still renders.
        items.getOrNull(selectedIndex)?.let { item ->
            val pageModifier = Modifier.fillMaxSize().let { if (item.scrollable) it.verticalScroll(rememberScrollState()) else it }
            // The padding is added after verticalScroll in the chain, so on scrollable pages it
            // scrolls together with the content.
            Box(pageModifier.padding(item.contentPadding)) { item.content() }
        }
    }
}
