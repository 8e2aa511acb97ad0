/*
 * Holds the user claims of a JetBrains account OIDC token as a kotlinx.serialization class,
 * mapping snake_case JSON keys onto properties.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails when sub, jba_login or the account UID is absent, since those have no defaults;
 * the account UID may arrive under "user_id" or "account_uid".
 */
@Serializable
@OptIn(ExperimentalSerializationApi::class)
public class JetBrainsAccountOIDCToken(
  public val sub: String,

  @SerialName("full_name")
  public val fullName: String? = null,

  @SerialName("jba_login")
  public val jbaLogin: String,

  @SerialName("account_id")
  public val accountId: String? = null,

  @JsonNames("user_id", "account_uid")
  public val accountUid: String,

  public val email: String? = null,
)
