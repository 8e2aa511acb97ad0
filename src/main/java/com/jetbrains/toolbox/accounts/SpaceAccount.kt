/*
 * Models a Space user as a serializable Account subtype tagged "space-account", deriving its id,
 * display name and host from stored fields.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

@Serializable
@SerialName("space-account")
data class SpaceAccount(
  val firstName: String,
  val lastName: String,
  val username: String,
  val organizationName: String,
  val organizationLogoUrl: String? = null,
  val instanceUrl: String,
  override val lastRefreshedAt: Long?,
  override val refreshExpiresIn: Long?,
) : Account() {
  /**
   * Computed once at construction; an instanceUrl that isn't a valid http or https URL throws, so
   * construction fails.
   */
  val domain: String = instanceUrl.toHttpUrl().host
  /**
   * Joined with no separator.
   */
  override val id: String
    get() = username + instanceUrl
  override val fullName: String
    get() = "$firstName $lastName"
}
