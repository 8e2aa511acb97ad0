/*
 * Fills a tab-open event, naming the tab from the shared selected index.
 */
package compose.views.tools.available

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

class OverviewTabAction(private val selectedTab: MutableState<Int>) : (UIToolAction) -> Unit {
    override fun invoke(argument: UIToolAction) {
        argument.action = UIAction.OPEN
        argument.generator = UIGenerator.MOUSE
        // The index is read when the event is built; 0 maps to OVERVIEW and any other index maps
        // to VERSIONS.
        argument.tab = if (selectedTab.value == 0) UITab.OVERVIEW else UITab.VERSIONS
    }
}
