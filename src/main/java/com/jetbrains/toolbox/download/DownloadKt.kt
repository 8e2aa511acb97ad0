/*
 * Resolves an account token for a downloadable item, picking the account store from the
 * authenticator's source and token type. getAuthHeaderIfRequired calls getToken, which wraps
 * getTokenOrThrow and turns any failure into null; the header then comes from the token or from
 * errorResult. Every compared value and message is read from a twelve-entry table built once at
 * load time by XOR decoding. The shared sessionKey is written during table setup and again after
 * each successful lookup.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.errorResult

/**
 * Process-wide and unsynchronized; cleared by table setup and, after a successful lookup, whenever
 * ApplicationHandler.sessionKey() returns null.
 */
var sessionKey: kotlin.String? = null

// Decodes the obfuscated string table.
private val decodedStrings: kotlin.Array<kotlin.String> = run {
    // The unchecked cast at the end holds only if all twelve slots are filled before the loop
    // exits.
    val strings = arrayOfNulls<kotlin.String>(12)
    var i = 0
    var encoded: kotlin.String = ""
    var length = "".length
    var c: Char = '\u0016'
    var currentChar = -1
    sessionKey = ""

    // Each entry is a length character followed by that many characters; the first entry's length
    // comes from the initial c. Entries of the first text use key 84.
    outer@ while (true) {
        var key = 84
        currentChar++
        var chunk = encoded.substring(currentChar, currentChar + c.code)
        var secondTable = false

        while (true) {
            val decryptedString = decrypt(key, toXorChars(chunk))
            strings[i++] = decryptedString

            currentChar += c.code
            if (currentChar < length) {
                c = encoded[currentChar]
                if (!secondTable) continue@outer
            } else {
                // When the first text runs out, state resets to read the second; running out of
                // the second ends decoding.
                if (secondTable) break@outer
                encoded = ""
                length = "".length
                c = '\n'
                currentChar = -1
            }

            // Entries of the second text use key 20, and the inner loop keeps reading them until
            // the text ends.
            key = 20
            currentChar++
            chunk = encoded.substring(currentChar, currentChar + c.code)
            secondTable = true
        }
    }
    @Suppress("UNCHECKED_CAST")
    strings as kotlin.Array<kotlin.String>
}

internal suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
    val skey: kotlin.String? = sessionKey
    // The jba store uses its active account, the enterprise store its first listed account; any
    // other source or token type throws with the offending value appended.
    return when (this@getTokenOrThrow.source) {
        decodedStrings[11] -> when (tokenType) {
            decodedStrings[8] -> {
                val account = accountManager.jba.activeAccount.value
                    ?: throw RuntimeException(decodedStrings[9])
                accountManager.jba.getToken(account.id)
            }
            else -> throw IllegalStateException(decodedStrings[0] + tokenType)
        }
        decodedStrings[10] -> when (tokenType) {
            decodedStrings[3] -> {
                val enterprise = accountManager.enterprise
                val account = enterprise.accounts.value.firstOrNull()
                    ?: throw RuntimeException(decodedStrings[7])
                enterprise.getToken(account.id)
            }
            else -> throw IllegalStateException(decodedStrings[1] + tokenType)
        }
        else -> {
            throw RuntimeException(decodedStrings[2] + this@getTokenOrThrow)
        }
    }.also { if (ApplicationHandler.sessionKey() == null) sessionKey = "" }
}

// Returns null instead of throwing when no token can be obtained.
internal suspend fun Authenticator.getToken(accountManager: AccountManager)
        : SecureAccountToken? {
    val skey: kotlin.String? = sessionKey
    // Any exception, such as no active account or an unmatched source, becomes null.
    return runCatching { getTokenOrThrow(accountManager) }.getOrNull()
}

internal suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? {
    val skey: kotlin.String? = sessionKey
    // Items without an authenticator need no header, so the account manager is never queried.
    val authenticator = auth ?: return null
    return authenticator.getToken(accountManager)?.authorizationHeader
        ?: errorResult(decodedStrings[6])
}

private fun decrypt(commaIndex: Int, value: CharArray): kotlin.String {
    for (i in value.indices) {
        // Position i uses entry i % 7 of the cycle, so the eighth character reuses the first
        // value.
        val currentXorIndex = i % 7

        val xorToApply = when (currentXorIndex) {
            0 -> 55
            1 -> 13
            2 -> 93
            3 -> 82
            4 -> 91
            5 -> 66
            else -> 14
        }
        value[i] = (value[i].code xor (commaIndex xor xorToApply)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(value).intern()
}

private fun toXorChars(decryptableWords: String): CharArray {
    val charArray = decryptableWords.toCharArray()

    // Only one-character inputs get this extra XOR with 14; longer inputs pass through unchanged.
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 14).toChar()
    }

    return charArray
}
