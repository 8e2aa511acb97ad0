/*
 * Fills an install event for a version picked in the versions tab. The generator comes from the
 * caller, and the source is TOOL_VERSIONS.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

class OverviewVersionsInstallAction(private val generator: UIGenerator, private val availableVersion: RemoteFeedItem): (UIToolAction) -> Unit {
    override fun invoke(argument: UIToolAction) {
        argument.action = UIAction.INSTALL
        argument.generator = generator
        // Tool and build come from the chosen version, not from the overview's feed item.
        argument.tool = availableVersion.applicationType
        argument.source = UISource.TOOL_VERSIONS
        argument.build = availableVersion.build
    }
}
