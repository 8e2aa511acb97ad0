/*
 * Fills a usage-statistics tool action that records a mouse-triggered install of one more instance
 * of the captured feed item, with other versions as the source.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class GridMenuInstallOtherVersion(private val item: ApplicationManagerModelRemoteFeedItem) : (UIToolAction) -> Unit {
    override fun invoke(action: UIToolAction) {
        action.action = UIAction.INSTALL_ONE_MORE_INSTANCE
        action.generator = UIGenerator.MOUSE
        // Tool and build both come from the captured item, so each instance reports only the
        // version it was created with.
        action.tool = item.applicationType
        action.build = item.build
        action.source = UISource.OTHER_VERSIONS
    }
}
