package views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that starts the JetBrains account login.
 */
internal class AuthenticationWarningLogin(private val jba: JetBrainsAccountProvider) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        jba.initiateLogin()
    }
}
