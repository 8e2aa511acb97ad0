/*
 * Models an account on an enterprise server, built from a JSON user-details string and serialized
 * under the type name toolbox-enterprise.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("toolbox-enterprise")
data class ToolboxEnterpriseAccount(
  override val id: String,
  val email: String? = null,
  override val fullName: String,
  val tbeServerUrl: String = "",
  override val lastRefreshedAt: Long? = null,
  override val refreshExpiresIn: Long? = null
) : Account() {
  companion object {

    @Serializable
    private data class ToolboxEnterpriseUserDetails(val id: String, val email: String? = null, val username: String)

    fun fromUserDetails(userDetails: String, tbeServerUrl: String): ToolboxEnterpriseAccount {
      /**
       * Decoding throws if the JSON lacks id or username, because only email has a default.
       */
      val details = jsonx.decodeFromString(ToolboxEnterpriseUserDetails.serializer(), userDetails)
      /**
       * The account id joins the user id with the server URL, so the same user on two servers gets
       * distinct ids; username becomes fullName.
       */
      return ToolboxEnterpriseAccount(details.id + "" + tbeServerUrl, details.email, details.username, tbeServerUrl)
    }
  }
}
