/*
 * Shows the sign-in prompts for the current page. The enterprise prompt appears when login is
 * required and an enterprise config exists. Its initial state is computed from the current account
 * and then replaced by each signal the enterprise provider sends. The account prompt appears only
 * when the active JetBrains Account has expired.
 */
package views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.LinkButton
import kotlinx.coroutines.launch
import unnamed.DisposableSignalSubscription

@Composable
internal fun SignInWarnings() {
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val accountManager = LocalAccountManager.current
    val config by LocalEnterpriseConfigManager.current.solidConfig.collectAsState()
    val account by accountManager.jba.activeAccount.collectAsState()
    // the provider's rule, for the state before the first signal reaches this page
    var loginRequired by remember {
        // The check is true with a config and either no enterprise account (null != false) or an
        // expired one.
        mutableStateOf(config != null && accountManager.enterprise.activeAccount.value?.expired != false)
    }
    // Every value the enterprise provider signals overwrites the initial guess and recomposes.
    DisposableSignalSubscription { accountManager.enterprise.loginRequired { loginRequired = it } }
    // A local copy lets the compiler smart-cast the delegated config to non-null inside the if.
    val actualConfig = config
    if (loginRequired && actualConfig != null) {
        LinkButton(i18n.tr("Log in to {0}", actualConfig.companyName), {
            // The login runs in the remembered scope, so it outlives this click handler but not
            // the composition.
            scope.launch(block = EnterpriseAuthenticationWarningLogin(accountManager.enterprise, actualConfig))
        })
    }
    // A null account gives null, not true, so no prompt is shown without an account.
    if (account?.expired == true) {
        LinkButton(i18n.tr("Log in again"), { scope.launch(block = AuthenticationWarningLogin(accountManager.jba)) })
    }
}
