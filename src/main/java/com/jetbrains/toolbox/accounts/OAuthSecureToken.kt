/*
 * Stores an OAuth token as a serializable account token, created from a complete OAuth2Token and
 * merged with later responses that may omit fields.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuthSecureToken(
    @SerialName("access_token")
    override val accessToken: String,
    @SerialName("refresh_token")
    override val refreshToken: String,
    val scope: String?,
    @SerialName("token_type")
    override val tokenType: String,
    @SerialName("expires_at")
    override val expiresAt: Long,
) : SecureAccountToken() {
    /**
     * For example, tokenType "Bearer" and accessToken "abc" give "Bearer abc".
     */
    override val authorizationHeader: String
        get() = "$tokenType $accessToken"

    /**
     * Each null field in the new token keeps the current value, so a response lacking
     * refresh_token retains the old one.
     */
    fun updateFrom(token: OAuth2Token): OAuthSecureToken {
        return copy(
            accessToken = token.accessToken ?: this.accessToken,
            refreshToken = token.refreshToken ?: this.refreshToken,
            scope = token.scope ?: this.scope,
            tokenType = token.tokenType ?: this.tokenType,
            expiresAt = token.expiresAt ?: this.expiresAt
        )
    }

    /**
     * Throws if any field except scope is null.
     */
    constructor(oAuth2Token: OAuth2Token) : this(
        oAuth2Token.accessToken!!,
        oAuth2Token.refreshToken!!,
        oAuth2Token.scope,
        oAuth2Token.tokenType!!,
        oAuth2Token.expiresAt!!
    )
}
