/*
 * Fills a usage-statistics tool action that records a mouse-triggered open of the captured remote
 * feed item, with tool versions as the source.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class GridMenuOpenVersion(private val availableVersion: RemoteFeedItem) : (UIToolAction) -> Unit {
    override fun invoke(action: UIToolAction) {
        action.action = UIAction.OPEN
        action.generator = UIGenerator.MOUSE
        action.source = UISource.TOOL_VERSIONS
        // Converts the plain feed item to the model's feed-item type first, because withTool is
        // given that type rather than the RemoteFeedItem itself.
        action.withTool(ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion))
    }
}
