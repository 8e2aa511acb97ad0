/*
 * Resolves the OAuth endpoints, client id and base URL used for account sign-in. fetchOAuthUrls
 * picks a config URL, downloads it through a new DownloadManager session under a hidden progress,
 * and passes the bytes to getOAuthUrlFromConfig, which reads two elements from the XML. In
 * snapshot builds the config URL, client id and base URL can each be overridden from internal
 * settings, while other builds use fixed table values. All literal text comes from the STRINGS
 * table, built when the companion is initialised.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.errorResult

import javax.xml.parsers.DocumentBuilderFactory

import org.tinylog.kotlin.Logger

internal class JetBrainsAccountConfig(
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
) {
    /**
     * Built from a single table entry; fetchOAuthUrls never falls back to it when the download or
     * parse fails.
     */
    val fallbackUrls = JBAAuthUrls(STRINGS[11])

    suspend fun fetchOAuthUrls(): JBAAuthUrls {
        val url = getJBAConfigUrl()
        Logger.debug(STRINGS[4] + url)

        val session = downloadManager.createSession()
        val progress = progressManager.createProgress(STRINGS[6], ActionProgress.ProgressType.HIDDEN, true)
        // use closes the progress whether the download returns or throws. Any result other than
        // Downloaded raises an IllegalStateException via error, with the URL and the result in its
        // message.
        return progress.use {
            val (result, data) = session.getAsync(url, 10240L, progress)
            when (result) {
                is DownloadResult.Downloaded -> getOAuthUrlFromConfig(data)
                else -> error(STRINGS[13] + "$url${STRINGS[7]}$result")
            }
        }
    }

    private fun getJBAConfigUrl(): String {
        return if (Build.isSNAPSHOT) {
            val settings = settingsManager.settings.value
            // Settings are read on every call, so a changed override applies without recreating
            // this object. An empty config_url counts as unset and falls through takeIf to the
            // default entry; a non-empty override is logged as a warning before it is used.
            settings.internal.jetbrains_account?.config_url
                ?.takeIf { it.isNotEmpty() }
                ?.also { Logger.warn(STRINGS[5] + it) }
                ?: STRINGS[14]
        } else {
            STRINGS[9]
        }
    }

    val oAuthClientId: String
        get() {
            // Same override rule as the config URL but without a log line; both branches end in
            // the same default entry.
            return if (Build.isSNAPSHOT) {
                val settings = settingsManager.settings.value
                settings.internal.jetbrains_account?.oauth2_client_id
                    ?.takeIf { it.isNotEmpty() }
                    ?: STRINGS[3]
            } else {
                STRINGS[3]
            }
        }

    val jbaBaseUrl: String
        get() {
            // isNotEmpty does not trim, so a whitespace-only base_url still counts as an override.
            return if (Build.isSNAPSHOT) {
                val settings = settingsManager.settings.value
                settings.internal.jetbrains_account?.base_url
                    ?.takeIf { it.isNotEmpty() }
                    ?: STRINGS[10]
            } else {
                STRINGS[10]
            }
        }

    fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
        val factory = DocumentBuilderFactory.newInstance()
        // Keep external entities and DTDs out of the downloaded config
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val parser = factory.newDocumentBuilder()

        try {
            // Parsing and lookups sit inside the try, so malformed XML, read errors and a missing
            // element all end in errorResult with the cause attached. When an element is missing,
            // item(0) returns null and reading textContent throws a NullPointerException.
            val xml = data.inputStream().use { parser.parse(it) }
            val authEndpoint = xml.getElementsByTagName(STRINGS[12]).item(0).textContent
            val tokenEndpoint = xml.getElementsByTagName(STRINGS[1]).item(0).textContent

            // If either textContent is null, control reaches the final errorResult. The function
            // ends without a return, so errorResult must return Nothing.
            if (authEndpoint != null && tokenEndpoint != null) {
                return JBAAuthUrls(
                    authUrl = authEndpoint,
                    tokenUrl = tokenEndpoint
                )
            }
        } catch (e: Throwable) {
            errorResult(STRINGS[0] + e.message, e)
        }

        errorResult(STRINGS[17])
    }

    companion object {
        /**
         * Static and mutable with no synchronisation; within this class only its getter and setter
         * touch it.
         */
        private var flowMarkers: Array<String?>? = null

        @JvmStatic
        fun getFlowMarkers(): Array<String?>? = flowMarkers

        @JvmStatic
        fun setFlowMarkers(markers: Array<String?>?) {
            flowMarkers = markers
        }

        // String table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStringTable()

        // Two encoded blocks, each a sequence of length-prefixed chunks; the first chunk length is fixed per block
        private fun decodeStringTable(): Array<String> {
            // Nineteen slots are filled in table order; index keeps counting from the first block
            // into the second.
            val strings = arrayOfNulls<String>(19)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = ')'.code
            var offset = -1
            var key = 58
            var secondBlock = false
            while (true) {
                // offset starts at -1 and steps past the length character before each chunk, then
                // past the chunk itself; the character after a chunk gives the next chunk's
                // length.
                offset++
                strings[index++] = decodeChars(key, prepareChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                // When the first block runs out, the state is reset for the second block with its
                // own first length and key. Running out of the second block ends the loop.
                if (secondBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = '\u0013'.code
                offset = -1
                key = 102
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // One-character chunks get an extra XOR before the positional pass.
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with the block key combined with a mask that repeats
                // every seven positions.
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 79
                    2 -> 63
                    3 -> 91
                    4 -> 113
                    5 -> 20
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the shared instance for equal strings.
            return String(chars).intern()
        }
    }
}
