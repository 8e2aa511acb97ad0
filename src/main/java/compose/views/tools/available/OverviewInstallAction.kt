/*
 * Install click handler for the overview footer; it logs to the availableTools counter, with
 * OverviewInstallFeedItemAction filling the event from the tool's feed item.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

class OverviewInstallAction(val tool: ApplicationManagerModelRemoteEntryModel, private val statisticsManager: StatisticsManager): () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, OverviewInstallFeedItemAction(tool.feedItem))
    }
}
