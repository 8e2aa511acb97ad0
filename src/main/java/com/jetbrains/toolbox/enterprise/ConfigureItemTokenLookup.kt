/*
 * Looks up the token for one enterprise account through the provider and returns only its
 * authorization header.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

class ConfigureItemTokenLookup(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseAccount: ToolboxEnterpriseAccount
) {
    /**
     * Each call asks the provider again, because this class keeps no copy of the result.
     */
    suspend operator fun invoke(): String = enterpriseAccountProvider
        .getToken(enterpriseAccount.id)
        .authorizationHeader
}
