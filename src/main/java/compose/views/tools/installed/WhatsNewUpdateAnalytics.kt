/*
 * Fills a tool-action statistics event as a mouse-triggered update of the given feed item;
 * WhatsNew passes an instance to uiToolAction when the user chooses to update.
 */
package compose.views.tools.installed

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class WhatsNewUpdateAnalytics(private val toolVersion: ApplicationManagerModelRemoteFeedItem) :
    Function1<UIToolAction, Unit> {
    override fun invoke(it: UIToolAction) {
        it.action = UIAction.UPDATE
        it.generator = UIGenerator.MOUSE
        it.withTool(toolVersion)
    }
}
