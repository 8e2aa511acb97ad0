/*
 * Install callback for the versions grid; each call logs one availableTools event built by
 * OverviewVersionsInstallAction from the version and generator.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager

class OverviewVersionsLogger(private val statisticsManager: StatisticsManager) : (RemoteFeedItem, UIGenerator) -> Unit {
    override fun invoke(availableVersion: RemoteFeedItem, generator: UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, OverviewVersionsInstallAction(generator, availableVersion))
    }
}
