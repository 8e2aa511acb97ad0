/*
 * Presents a SpaceAccount as a ServiceInstance of its parent SpaceService, copying account fields
 * once at construction.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.valueMatches

class SpaceServiceInstance(val account: SpaceAccount, override val parent: SpaceService) : ServiceInstance {
    override val id: String = account.id
    override val name: String = account.organizationName
    override val instanceUrl: String = account.instanceUrl
    val logoUrl = account.organizationLogoUrl
    val domain = account.domain

    /**
     * Filtering checks only the domain and full name, not the organization name shown as name.
     */
    override fun matches(filter: String) =
        valueMatches(account.domain, filter) || valueMatches(account.fullName, filter)
}
