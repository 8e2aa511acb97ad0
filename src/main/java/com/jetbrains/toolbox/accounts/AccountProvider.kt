/*
 * Defines the contract for an account source with account type A and token type SAT. It publishes
 * accounts, auth state and auth events as flows, and gets tokens by account id, which may fail
 * with LoginRequiredException or NetworkConnectivityException. Work that needs a session runs
 * through launchWithSession or withSession. The interface is also a coroutine scope and a protocol
 * handler. Below it, two private helpers turn masked character data into a string: the first
 * adjusts one-character input, and the second applies a position-based XOR and interns the result.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountProvider<A : Account, SAT : SecureAccountToken> : CoroutineScope, ProtocolHandler {
    val id: String
    val displayName: String

    val accounts: StateFlow<List<A>>
    val authEvent: SharedFlow<AuthEvent>

    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    suspend fun getToken(id: String): SAT

    suspend fun refreshIfNeeded()
    suspend fun logout(id: String)

    /**
     * Searches the current snapshot of accounts without suspending, and returns null when no
     * account has that id.
     */
    fun getAccount(id: String) = accounts.value.firstOrNull { it.id == id }

    fun tryLoadAccounts(accounts: List<Account>)
    fun cancelLogin()

    val authState: StateFlow<String?>

    fun launchWithSession(block: suspend CoroutineScope.() -> Unit): Job
    suspend fun<T> withSession(block: suspend CoroutineScope.() -> T?): T?

    fun providerName(): String = decryptString(31, toXorChars("")) + id
}

// Prepares an obfuscated string literal for decoding.
private fun toXorChars(encoded: String): CharArray {
    // Only a one-character input changes: its character is XORed with 118. Longer input is
    // returned as it is.
    val toXorCharsChars = encoded.toCharArray()
    if (toXorCharsChars.size < 2) {
        toXorCharsChars[0] = (toXorCharsChars[0].code xor 118).toChar()
    }
    return toXorCharsChars
}

// Decodes an obfuscated string literal with a position-dependent xor key.
private fun decryptString(xorKey: Int, toXorCharsChars: CharArray): String {
    val decryptstringsb = StringBuilder(toXorCharsChars.size)
    for (i in toXorCharsChars.indices) {
        // The key combines xorKey with one of seven constants chosen by position modulo 7, so the
        // pattern repeats every seven characters. Position 8 gives 8 % 7 = 1, so it uses xorKey
        // xor 113.
        var key = xorKey xor when (i % 7) {
            0 -> 16
            1 -> 113
            2 -> 40
            3 -> 20
            4 -> 89
            5 -> 29
            else -> 118
        }
        decryptstringsb.append((toXorCharsChars[i].code xor key).toChar())
    }
    return decryptstringsb.toString().run { intern() }
}
