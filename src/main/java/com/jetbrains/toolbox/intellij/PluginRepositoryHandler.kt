/*
 * Maps incoming request paths onto one remote repository URL and supplies its auth token. mapUrl
 * normalises the path and accepts it only when it starts with this handler's prefix, then appends
 * the rest to targetUrl. getAuthToken calls the supplied lambda every time, so the token is never
 * cached here. Text for the pattern and for toString comes from a table built once in the
 * companion object.
 */
package com.jetbrains.toolbox.intellij

import java.util.UUID

/**
 * Maps proxied request paths that start with [handlerPrefixNoSlashes] onto [targetUrl].
 *
 * [feedItemInfo] describes the feed item this handler belongs to and is shown in log messages.
 *
 * [authorizationHeaderValue] supplies the auth token returned by [getAuthToken].
 */
class PluginRepositoryHandler(
    val feedItemInfo: String,
    val targetUrl: String,
    private val authorizationHeaderValue: () -> String?,
    private val handlerPrefixNoSlashes: String = UUID.randomUUID().toString().replace("", "")
) {
    val handlerPrefix = "" + handlerPrefixNoSlashes

    fun getAuthToken(): String? {
        return authorizationHeaderValue.invoke()
    }

    /**
     * A null URL, or one that does not start with the prefix after trimming and replacement,
     * returns null. The prefix check is plain text matching: prefix "abc" also accepts "abcd/x",
     * leaving "d/x".
     */
    fun mapUrl(requestUrl: String?): String? {
        val path = requestUrl
            ?.trim('/')
            ?.replace(decodedStrings[7].toRegex(), "")
            ?.trimPrefixOrNull(handlerPrefixNoSlashes)
            ?.trim('/')

        // Trailing slashes are trimmed from targetUrl before the path is appended.
        return path?.let { targetUrl.trimEnd('/') + "" + path }
    }

    /**
     * Returning null rather than the unchanged string is what makes mapUrl reject paths that do
     * not match.
     */
    private fun String.trimPrefixOrNull(prefix: String): String? {
        return if (this.startsWith(prefix)) substring(prefix.length) else null
    }

    override fun toString(): String {
        return "${decodedStrings[3]}$feedItemInfo $targetUrl${decodedStrings[8]}$handlerPrefix" + ""
    }

    companion object {
        private val decodedStrings: Array<String> = decodeStrings()

        // Strings are stored encoded in chunks; every chunk after the first is preceded by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val strings = ArrayList<String>(9)
            decodeChunks("", 23, 39, strings)
            decodeChunks("", 2, 61, strings)
            return strings.toTypedArray()
        }

        /**
         * The length of each later chunk is the code of the char just before it. Decoding stops at
         * the end of blob.
         */
        private fun decodeChunks(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, toMaskedChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) {
                    return
                }
                length = blob[index].code
                index++
            }
        }

        /**
         * Only single-char chunks get this extra XOR.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that repeats every 7 positions, and the result is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 119
                    1 -> 55
                    2 -> 27
                    3 -> 79
                    4 -> 117
                    5 -> 23
                    else -> 89
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
