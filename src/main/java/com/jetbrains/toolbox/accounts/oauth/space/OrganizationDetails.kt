/*
 * Immutable value pairing an organization name with a logo URL that may be null.
 */
package com.jetbrains.toolbox.accounts.oauth.space

data class OrganizationDetails(val name: String, val logoUrl: String?)
