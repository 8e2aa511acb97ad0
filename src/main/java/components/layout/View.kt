/*
 * Lays out a standard screen as a full-size column with an optional title, a body that takes the
 * remaining height, and an optional footer under a divider. The body is either scrolled through
 * ScrollableColumn or placed in a plain column, with the same padding in both cases.
 */
package components.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.unit

val defaultViewContentPaddings = PaddingValues(horizontal = 2.unit, vertical = 1.5.unit)

@Composable
fun ScrollableColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes before verticalScroll, so its size and padding apply outside the
    // scrolling area. The scroll state is remembered, so the position survives recomposition.
    Column(modifier.verticalScroll(rememberScrollState()), content = content)
}

@Composable
fun View(
    title: String? = null,
    showFooter: Boolean = false,
    footer: @Composable () -> Unit = {},
    contentPadding: PaddingValues = defaultViewContentPaddings,
    scrollable: Boolean = true,
    showTitleOnly: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (title != null) {
            Text(title, Modifier.padding(horizontal = 2.unit, vertical = 1.unit), style = MaterialTheme.typography.h6)
        }
        // With showTitleOnly the body and its content are skipped, but the footer still follows if
        // showFooter is set.
        if (!showTitleOnly) {
            // weight(1f) gives the body whatever height the title and footer leave, which keeps
            // the footer at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val columnModifier = Modifier.fillMaxSize()
                if (scrollable) {
                    ScrollableColumn(columnModifier.padding(contentPadding), content)
                } else {
                    Column(columnModifier.padding(contentPadding), content = content)
                }
            }
        }
        if (showFooter) {
            Divider()
            Box(Modifier.fillMaxWidth().padding(horizontal = 2.unit, vertical = 1.unit)) { footer() }
        }
    }
}
