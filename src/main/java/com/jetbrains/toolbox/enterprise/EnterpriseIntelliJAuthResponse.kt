/*
 * Represents the outcome of an authentication request: either an access token with its expiry
 * time, or an error message. Both cases are serializable.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
sealed class EnterpriseIntelliJAuthResponse {
    @Serializable
    data class Success(val accessToken: String, val expiresAt: Long) : EnterpriseIntelliJAuthResponse()

    @Serializable
    data class Error(val message: String) : EnterpriseIntelliJAuthResponse()
}
