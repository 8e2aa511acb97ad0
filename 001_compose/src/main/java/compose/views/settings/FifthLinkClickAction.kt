package compose.views.settings

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

/** Click on the fifth link (report an issue) of the settings page: logs the opening; the link opens the page. */
internal class FifthLinkClickAction(private val statisticsManager: StatisticsManager) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite, FifthLinkFusAction)
    }
}
