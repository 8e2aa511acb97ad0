/*
 * Fills a UI tool-action event as an open by mouse, taking tool and linkType from the first two
 * entries of its private strings array, in that order.
 */
package compose.views.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

object HomepageLinkFusAction : (FusFieldDescriptions.UIToolAction) -> Unit {
    private val strings: Array<String> = emptyArray()

    override fun invoke(action: FusFieldDescriptions.UIToolAction) = action.run {
        this.action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = strings[0]
        linkType = strings[1]
    }
}
