/*
 * Handles a tab switch by updating the shared selected index and then logging a tab-open event.
 */
package compose.views.tools.available

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager

class OverviewTabChangeHandler(
    private val statisticsManager: StatisticsManager,
    private val selectedTab: MutableState<Int>
) : (Int, UIGenerator) -> Unit {

    override fun invoke(index: Int, actionGenerator: UIGenerator) {
        // The state is set before logging, so OverviewTabAction reports the newly chosen tab and
        // not the previous one.
        selectedTab.value = index
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, OverviewTabAction(selectedTab))
    }
}
