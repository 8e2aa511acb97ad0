/*
 * Shows the release notes of one remote build of an installed tool, with an update/skip footer.
 * The screen reads the application manager's state, finds the installed entry for the given
 * application id and channel, and passes it to ToolUpdateFooter. Skip logs an analytics event and
 * navigates back, while update only logs one.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import components.layout.View
import compose.views.tools.installed.components.ToolUpdateFooter
import navigation.LocalNavigator

@Composable
fun WhatsNew(toolVersion: ApplicationManagerModelRemoteFeedItem, idAndChannel: ApplicationIdAndChannel, isDetected: Boolean = false, installedViaLink: Boolean = false) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val applicationManager = LocalApplicationManager.current
    // collectAsState makes this screen recompose on every state emission, so the entry lookup
    // below runs again each time.
    val model by applicationManager.state.collectAsState()
    // Pick the entry list that matches how the tool got onto this machine
    val tool = when {
        // isDetected wins when both flags are true, and with neither flag the local list is
        // searched; first() throws if no entry matches the id and channel.
        isDetected -> model.manual
        installedViaLink -> model.auto
        else -> model.local
    }.first { it.feedItem.applicationType == idAndChannel.applicationId && it.channelId == idAndChannel.channelId }

    View(
        null,
        tool.defaultUpdate != null,
        content = {
            compose.components.WhatsNew(toolVersion.whatsNew!!)
        },
        footer = {
            ToolUpdateFooter(
                tool,
                toolVersion.build != tool.defaultUpdate?.build,
                {
                    statisticsManager.uiToolAction(WhatsNewSkipAnalytics(toolVersion))
                    navigator.back()
                },
                {
                    statisticsManager.uiToolAction(WhatsNewUpdateAnalytics(toolVersion))
                }
            )
        })
}
