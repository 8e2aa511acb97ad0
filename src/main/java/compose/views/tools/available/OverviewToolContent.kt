/*
 * Shows the tool overview with the app's horizontal padding, as the first tab's content.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

import compose.views.tools.available.components.ToolOverview

import unnamed.APP_HORIZONTAL_PADDING

class OverviewToolContent(val tool: ApplicationManagerModelRemoteEntryModel) {
    @Composable
    fun Content() {
        // The padding applies only on the horizontal axis.
        ToolOverview(tool, modifier = Modifier.padding(horizontal = APP_HORIZONTAL_PADDING))
    }
}
