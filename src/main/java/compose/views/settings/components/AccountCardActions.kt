/*
 * Adds one link to an account card row. Its text is translated from actionStrings[0], and its
 * click goes to the run method of an AnonymousCardLoginAction built from the statistics manager
 * and jba.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import org.xnap.commons.i18n.I18n

private val actionStrings: Array<String> = emptyArray()

@Composable
internal fun RowScope.AccountCardActions(
    i18n: I18n,
    jba: JetBrainsAccountProvider,
    statisticsManager: StatisticsManager,
    account: JetBrainsAccount,
) {
    // A new action object is built on each recomposition, and only its bound run method is passed
    // as the handler.
    Link(
        text = i18n.tr(actionStrings[0]),
        onClick = AnonymousCardLoginAction(statisticsManager, jba)::run,
        textStyle = MaterialTheme.typography.body2,
    )
}
