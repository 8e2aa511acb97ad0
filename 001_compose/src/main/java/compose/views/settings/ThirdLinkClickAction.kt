package compose.views.settings

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

/** Click on the third link of the settings page: logs the opening; the link opens the page. */
internal class ThirdLinkClickAction(private val statisticsManager: StatisticsManager) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite, ThirdLinkFusAction)
    }
}
