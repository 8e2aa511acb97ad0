/*
 * Handles the anonymous card's login click by recording a usage counter event for the account UI
 * as a mouse-triggered login, then asking the account provider to start login.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

internal class AnonymousCardLoginAction(
    private val statisticsManager: StatisticsManager,
    private val jba: JetBrainsAccountProvider,
) {
    fun run() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGIN,
            FusEnums.UIGenerator.MOUSE
        )
        jba.initiateLogin()
    }
}
