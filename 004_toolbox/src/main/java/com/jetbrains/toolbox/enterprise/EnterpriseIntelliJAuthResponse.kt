package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * The answer posted back to an IDE that asked for the enterprise account's access token.
 */
@Serializable
sealed class EnterpriseIntelliJAuthResponse {
    @Serializable
    data class Success(val accessToken: String, val expiresAt: Long) : EnterpriseIntelliJAuthResponse()

    @Serializable
    data class Error(val message: String) : EnterpriseIntelliJAuthResponse()
}
