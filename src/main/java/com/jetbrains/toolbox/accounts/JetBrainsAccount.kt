/*
 * Holds a signed-in account's profile and refresh timing as a serializable Account subtype.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized output identifies this type by the serial name, not the class name.
 */
@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccount(
  override val id: String,
  val firstName: String,
  val lastName: String,
  val jbaLogin: String,
  val email: String,
  val userpicUrl: String? = null,
  override val lastRefreshedAt: Long? = null,
  override val refreshExpiresIn: Long? = null,
) : Account() {

  /**
   * Recomputed on each access; first name "A" and last name "B" give "A B".
   */
  override val fullName get() = "$firstName $lastName"
}
