/*
 * Two parts of an available tool's page: an overview and an install footer. The overview prefers
 * the feed item's product overview, rendered as simple HTML with its extra links below it, and
 * falls back to the plain description when there is none. The footer builds the install button
 * from the current i18n, statistics and application managers and aligns it to the right.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import compose.components.AvailableToolInstallButton
import compose.components.ToolLink
import compose.jewel.SimpleHtmlView
import jewel.unit

@Composable
fun ToolOverview(tool: ApplicationManagerModelRemoteEntryModel, modifier: Modifier = Modifier) {
    val overview = tool.feedItem.productOverview
    Column(modifier.fillMaxWidth()) {
        if (overview == null) {
            Text(tool.feedItem.description)
        } else {
            SimpleHtmlView(overview.htmlDescription)
            Column(Modifier.padding(top = 1.unit)) {
                // Each link gets false and an empty callback, so this view adds no behaviour of
                // its own to a link click.
                overview.additionalLinks.forEach { link -> ToolLink(link, false) {} }
            }
        }
    }
}

@Composable
fun ToolInstallFooter(localTool: ApplicationManagerModelRemoteEntryModel, onInstall: () -> Unit) {
    // The button is built as a composable function value before the row and invoked inside it.
    val button = AvailableToolInstallButton(
        LocalI18n.current,
        localTool,
        LocalStatisticsManager.current,
        LocalApplicationManager.current,
        onInstall,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        button()
    }
}
