/*
 * Fills a popup usage event with fixed values for a mouse-driven action that was not a manual
 * install, plus the selected item given at construction.
 */
package compose.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions

class PopupEventInitializer(
    private val item: FusEnums.UISelectedItem?
) : (FusFieldDescriptions.UIPopupEvent) -> Unit {

    override fun invoke(event: FusFieldDescriptions.UIPopupEvent) {
        event.generator = FusEnums.UIGenerator.MOUSE
        event.manuallyInstalled = false
        event.action = FusEnums.UIAction.ACTION
        // A null item is assigned as is, leaving the event without a selected item.
        event.selectedItem = item
    }
}
