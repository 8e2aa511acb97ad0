/*
 * Holds the settings for one tab as a `TabSwitchItem`. Defaults let callers pass only `tabContent`
 * and `content`. The `tabContent` lambda receives a `TextStyle` from whatever draws the tab.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * As a data class, its equality and `copy` also compare the lambda fields, so two items are equal
 * only when their lambdas are equal too.
 */
data class TabSwitchItemImpl constructor(
    override val tabContent: @Composable (TextStyle) -> Unit,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem
