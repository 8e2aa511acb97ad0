/*
 * Immutable value holding three strings, with generated equality, hashing and copy.
 */
package com.jetbrains.toolbox.enterprise

data class EnterpriseIntelliJAuthRequest(
    val token: String,
    val callbackUrl: String,
    val callbackToken: String
)
