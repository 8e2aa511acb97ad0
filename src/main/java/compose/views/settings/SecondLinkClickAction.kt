/*
 * A click handler that logs the website-open counter and lets SecondLinkFusAction fill in the
 * event's fields.
 */
package compose.views.settings

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

internal class SecondLinkClickAction(private val statisticsManager: StatisticsManager) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite, SecondLinkFusAction)
    }
}
