/*
 * Looks up the token for one enterprise account through the provider and returns only its
 * authorization header.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

class UpdateVmOptionsTokenLookup(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseAccount: ToolboxEnterpriseAccount
) {
    /**
     * The provider is queried again on every call, because this class keeps no copy of the result.
     */
    suspend operator fun invoke(): String = enterpriseAccountProvider
        .getToken(enterpriseAccount.id)
        .authorizationHeader
}
