/*
 * Shows the card for the signed-in account, rendering nothing without one, and fills the card's
 * header, actions and body from the title, action and account-list composables.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.layout.Card
import org.xnap.commons.i18n.I18n

@Composable
internal fun AnimatedVisibilityScope.AccountCardContent(
    activeAccount: JetBrainsAccount?,
    cardModifier: Modifier,
    i18n: I18n,
    jba: JetBrainsAccountProvider,
    statisticsManager: StatisticsManager,
    accounts: List<JetBrainsAccount>,
) {
    if (activeAccount == null) return
    // Falls back to the email when the full name is empty, so such an account shows its email as
    // both title and description.
    val username = with(activeAccount) { fullName.ifEmpty { email } }
    val email = activeAccount.email
    Card(
        title = username,
        description = email,
        modifier = cardModifier,
        header = { AccountCardTitleContent(username, email) },
        actions = { AccountCardActions(i18n, jba, statisticsManager, activeAccount) },
        content = { AccountCardAccountsContent(accounts, i18n, activeAccount, statisticsManager, jba) },
    )
}
