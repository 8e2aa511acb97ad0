/*
 * Answers an IntelliJ enterprise-auth request in three steps. It checks the request token against
 * tokens parsed from locally detected IntelliJ instances, fetches an access token for the active
 * enterprise account, and POSTs a JSON success or error body to the request's callback URL. A
 * rejected token ends the flow with no callback, and fetch or delivery failures are logged rather
 * than thrown.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.intellij.parseIntelliJLocalAddress
import com.jetbrains.toolbox.util.firstNotNull
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger
import kotlin.io.readText

/**
 * Handles enterprise authentication requests from IntelliJ.
 *
 * Flow:
 * 1. The request token is checked against the locally detected IntelliJ instances
 * 2. An access token of the active enterprise account is obtained
 * 3. The result is posted to the request's HTTP callback
 */
class EnterpriseIntelliJAuthManager(
    val locals: LocalApplications,
    val accountManager: AccountManager,
    val config: EnterpriseConfigManager,
    val downloadManager: DownloadManager
) {
    /**
     * encodeDefaults makes the callback JSON include properties that still hold their default
     * values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * Does nothing when no solid configuration is loaded. Otherwise it suspends until the whole
     * request is handled on the default dispatcher.
     */
    suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        // Requires a solid configuration to be present.
        config.solidConfig.value ?: return

        withContext(Dispatchers.Default + CoroutineName(STRINGS[4])) {
            handleCommandImpl(request)
        }
    }

    private suspend fun handleCommandImpl(request: EnterpriseIntelliJAuthRequest) {
        if (!isTokenRequestValid(request)) {
            return
        }

        val response = grabEnterpriseToken()
        deliverResponse(request, response)
    }

    /**
     * Returns true as soon as one local entry parses to an address whose token equals the request
     * token. Entries that fail to parse are skipped, and an empty list rejects the request.
     */
    private suspend fun isTokenRequestValid(request: EnterpriseIntelliJAuthRequest): Boolean {
        config.solidConfig.value ?: return false

        // Waiting for initial detection first means a request arriving at startup is compared
        // against detected instances rather than a list that is not yet filled.
        locals.awaitInitialDetection()

        val items = locals.localItems.value

        items.forEach { local ->
            val value = parseIntelliJLocalAddress(local)
            if (value != null && request.token == value.token) {
                Logger.debug(STRINGS[13] + local)
                return true
            }
        }

        Logger.debug(STRINGS[19] + request.token + STRINGS[23] + items.size + STRINGS[7])
        return false
    }

    private suspend fun grabEnterpriseToken(): EnterpriseIntelliJAuthResponse {
        return try {
            val enterprise = accountManager.enterprise

            // Waits at most 30 000 ms for the account flow to emit a non-null account. On timeout,
            // error() throws, and the catch below turns that or any getToken failure into an Error
            // response.
            val account = withTimeoutOrNull(30_000L) {
                enterprise.activeAccount.firstNotNull()
            } ?: error(STRINGS[20])

            val token = enterprise.getToken(account.id)
            EnterpriseIntelliJAuthResponse.Success(token.accessToken, token.expiresAt)
        } catch (e: Throwable) {
            Logger.warn(e, STRINGS[6] + e.message)
            EnterpriseIntelliJAuthResponse.Error(STRINGS[17] + e.message)
        }
    }

    private suspend fun deliverResponse(req: EnterpriseIntelliJAuthRequest, resData: EnterpriseIntelliJAuthResponse) {
        try {
            // Posts the JSON of whichever response variant was produced, with the request's
            // callback token sent as a header.
            val httpRequest = Request.Builder()
                .post(json.encodeToString(resData).toRequestBody(STRINGS[22].toMediaType()))
                .url(req.callbackUrl)
                .header(STRINGS[21], Build.UserAgent)
                .header(STRINGS[14], req.callbackToken)
                .header(STRINGS[12], STRINGS[2])
                .build()

            val httpCall = downloadManager.createSession().httpClient.newCall(httpRequest)
            val response = httpCall.await()
            if (response.isSuccessful) {
                Logger.info(STRINGS[9])
                return
            }

            // Only a non-successful reply has its body read fully into a string and logged with
            // the URL and status code. The use blocks close reader, body and response afterwards.
            response.use {
                val bodyStr = response.body?.use { body -> body.charStream().use { reader -> reader.readText() } }

                Logger.info(STRINGS[11] + httpRequest.url + STRINGS[18] + response.code + STRINGS[0] + bodyStr)
            }
        } catch (e: Throwable) {
            // Delivery failures are logged and not rethrown.
            Logger.warn(e, STRINGS[1] + e.message)
        }
    }

    private companion object {
        // Encoded string table, decoded once when the class is initialized.
        val STRINGS: Array<String> = buildList {
            unpack("", 15, 60, this)
            unpack("", 16, 89, this)
        }.toTypedArray()

        // Each blob holds consecutive entries; every entry after the first is prefixed by its length.
        fun unpack(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // The first entry's length comes from firstLength, and each later length is the code
            // of the character just before that entry. For example, firstLength 3 on an
            // 8-character blob takes chars 0–2, reads char 3 (code 4) as the next length, takes
            // chars 4–7 and stops at index 8.
            var index = 0
            var length = firstLength
            while (true) {
                out += decode(key, toChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }

        fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character entries get their lowest bit flipped before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with key XOR a mask chosen by position modulo 7, so the masks
            // repeat every seven characters.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 77
                    2 -> 107
                    3 -> 6
                    4 -> 59
                    5 -> 85
                    else -> 1
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
