/*
 * Fills in a usage-statistics tool action record for opening an available tool. It records a mouse
 * open of the feed item's application type and sets no source or build.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class AvailableToolOpenAction(private val feedItem: ApplicationManagerModelRemoteFeedItem) : (UIToolAction) -> Unit {
    override fun invoke(action: UIToolAction) {
        action.action = UIAction.OPEN
        action.generator = UIGenerator.MOUSE
        action.tool = feedItem.applicationType
    }
}
