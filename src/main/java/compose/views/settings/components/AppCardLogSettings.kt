/*
 * Fills a UISettings record with action LOG and generator MOUSE; AppCard passes it to logUIEvent
 * when its button is clicked.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UISettings

internal object AppCardLogSettings : (UISettings) -> Unit {
    override operator fun invoke(settings: UISettings) {
        with(settings) {
            action = UIAction.LOG
            generator = UIGenerator.MOUSE
        }
    }
}
