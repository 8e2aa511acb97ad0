/*
 * Defines what TabSwitch needs from each tab, plus a title-based implementation. The default tab
 * height and page padding are shared here.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import jewel.unit

val DefaultTabHeight = 4.unit

val defaultTabSwitchContentPadding = PaddingValues(horizontal = 2.unit, vertical = 1.5.unit)

interface TabSwitchItem {
    val tabContent: @Composable (TextStyle) -> Unit
    val modifier: Modifier
    val badge: String?
    val tooltip: (@Composable () -> Unit)?
    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
    val content: @Composable () -> Unit
}

/**
 * A tab that shows a title, optionally followed by a close mark. Its icon string is shown as
 * TabSwitch's badge, and it adds no modifier and no tooltip.
 */
class TabSwitchItemTitleImpl(
    val title: String,
    val icon: String? = null,
    val closable: Boolean = false,
    override val enabled: Boolean = true,
    override val scrollable: Boolean = false,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {
    override val tabContent: @Composable (TextStyle) -> Unit = { style ->
        Row {
            Text(title, style = style)
            // The mark is plain text inside the tab, so a click on it is handled like a click
            // anywhere else on the tab.
            if (closable) Text(" \u00D7", style = style)
        }
    }
    override val modifier: Modifier get() = Modifier
    override val badge: String? get() = icon
    override val tooltip: (@Composable () -> Unit)? get() = null
}
