package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Slot
import kotlinx.coroutines.flow.StateFlow

public interface ToolboxEnterpriseAccountProvider: AccountProvider<ToolboxEnterpriseAccount, OAuthSecureToken> {

    /**
     * The currently active account, if any.
     */
    public val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

    public val loginRequired: Slot<Boolean>

    /**
     * Starts the login using the given machine configuration.
     */
    public fun initiateLogin(config: TbeMachineConfig)
}
