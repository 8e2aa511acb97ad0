/*
 * Puts a screen's content in a full-size column below the back header, so every page built through
 * Page gets the same header above its ColumnScope content.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        BackHeader()
        content()
    }
}
