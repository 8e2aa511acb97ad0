/*
 * A sign-out click handler that logs a logout event by mouse, then reads the active account and
 * launches logout for its id in a coroutine on jba.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch

internal class AccountCardSignOut(
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGOUT,
            FusEnums.UIGenerator.MOUSE
        )
        // With no active account, the event is still logged but no logout starts.
        val account = jba.activeAccount.value ?: return
        jba.launch { jba.logout(account.id) }
    }
}
