/*
 * Serializable OAuth 2.0 token response in which every field is optional and null by default, so
 * partial responses still decode. It uses the usual snake_case response names, plus expires_at and
 * refresh_expires_in.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    val scope: String? = null,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
    @SerialName("refresh_expires_in") val refreshExpiresIn: Long? = null
)
