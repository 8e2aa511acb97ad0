/*
 * Fills an install event for a feed item shown on the tool overview, copying its application type
 * and build into the event.
 */
package compose.views.tools.available

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

class OverviewInstallFeedItemAction(val feedItem: ApplicationManagerModelRemoteFeedItem): (UIToolAction) -> Unit {
    override fun invoke(argument: UIToolAction) {
        argument.action = UIAction.INSTALL
        // The generator is always MOUSE here, unlike OverviewVersionsInstallAction, which takes it
        // from the caller.
        argument.generator = UIGenerator.MOUSE
        argument.source = UISource.TOOL_OVERVIEW
        argument.tool = feedItem.applicationType
        argument.build = feedItem.build
    }
}
