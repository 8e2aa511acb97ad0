/*
 * A click handler for picking an account in the account card. It logs a switch event by mouse
 * first, then launches switchAccount for the chosen account's id in a coroutine on jba. The click
 * therefore returns before the switch completes.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch

internal class AccountCardAccountsContentClick(
    private val statisticsManager: StatisticsManager,
    private val jba: JetBrainsAccountProvider,
    private val account: JetBrainsAccount,
) : () -> Unit {
    override fun invoke() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.SWITCH,
            FusEnums.UIGenerator.MOUSE
        )
        jba.launch { jba.switchAccount(account.id) }
    }
}
