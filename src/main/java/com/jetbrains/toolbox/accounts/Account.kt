/*
 * Account types share a base that works out refresh status from two epoch-second values, the last
 * refresh time and the refresh lifetime, compared against the current clock.
 */
package com.jetbrains.toolbox.accounts

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class Account {
    abstract val id: String
    abstract val fullName: String
    abstract val lastRefreshedAt: Long?
    abstract val refreshExpiresIn: Long?

    val expired: Boolean
        get() {
            // With no refresh time the account counts as expired; with no lifetime it never
            // expires.
            val issuedAtSeconds = lastRefreshedAt ?: return true
            val expiresInSeconds = refreshExpiresIn ?: return false
            return issuedAtSeconds + expiresInSeconds <= Instant.now().epochSecond
        }

    val willExpire: Boolean
        get() {
            val expiresAt = lastRefreshedAt ?: return true
            // An unknown lifetime defaults to 30 days here, although expired treats it as never
            // ending.
            val expiresInSeconds = refreshExpiresIn ?: Duration.ofDays(30).seconds
            val remainingSeconds = expiresAt + expiresInSeconds - Instant.now().epochSecond
            // With 30 days, this is true once 15 days or fewer remain; the 3-day bound matters
            // only for lifetimes under 6 days.
            return remainingSeconds <= expiresInSeconds / 2 || remainingSeconds <= Duration.ofDays(3).seconds
        }
}
