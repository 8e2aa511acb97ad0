/*
 * A click handler that only logs a register event by mouse under the account counter; it does no
 * sign-up work itself.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class AnonymousCardSignUp(
    private val statisticsManager: StatisticsManager,
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.REGISTER,
            FusEnums.UIGenerator.MOUSE
        )
    }
}
