package views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that starts the enterprise login with the given machine config.
 */
internal class EnterpriseAuthenticationWarningLogin(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider, private val actualConfig: TbeMachineConfig
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        enterpriseAccountProvider.initiateLogin(actualConfig)
    }
}
