/*
 * Serializable value type pairing an organization name with an optional logo identifier.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * A null logoId means no logo is set.
 */
@Serializable
data class SpaceOrganizationDetails(val name: String, val logoId: String?)
