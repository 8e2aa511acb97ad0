/*
 * Fills in a usage-statistics tool action record for an install click. It marks the record as an
 * install made with the mouse from the tool tab, and names the tool type and build.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction

internal class AvailableToolInstallAction(private val applicationType: String, private val build: String) : (UIToolAction) -> Unit {
    override fun invoke(action: UIToolAction) {
        action.action = UIAction.INSTALL
        action.generator = UIGenerator.MOUSE
        action.tool = applicationType
        action.source = UISource.TOOL_TAB
        action.build = build
    }
}
