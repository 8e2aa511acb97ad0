/*
 * Defines the shared fields of serializable account tokens and reports a token as stale once its
 * epoch-second expiry is two minutes away or already past.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.time.Duration.Companion.minutes

@Serializable
public sealed class SecureAccountToken {
    public abstract val authorizationHeader: String
    public abstract val accessToken: String
    public abstract val refreshToken: String
    public abstract val tokenType: String
    public abstract val expiresAt: Long

    public fun isExpiredOrAlmostExpired(): Boolean {
        val timeToExpire = expiresAt - Instant.now().epochSecond
        // With 100 seconds left, 100 <= max(120, 20) is true; with 900 left, 900 <= 180 is false;
        // a past expiry gives a negative value, which always passes.
        return timeToExpire <= max(2.minutes.inWholeSeconds, timeToExpire / 5)
    }
}
