/*
 * Exposes settings as properties filled when the object initializes, from fourteen strings that
 * loadConfigStrings unpacks from two blobs and decode unmasks by XOR; some properties join or list
 * several entries in a fixed order.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

object JBAConstants {

    /**
     * Must stay above the properties, since object initializers run top to bottom.
     */
    private val configStrings = loadConfigStrings()

    val JBA_BASE_URL = configStrings[11]
    val JBA_CONFIG_URL = configStrings[5]
    val JBA_OAUTH_FALLBACK_URL = configStrings[2]
    val JBA_OAUTH_CLIENT_ID = configStrings[12]
    val JBA_OAUTH_REDIRECT_URI = sequenceOf(
        configStrings[9],
        configStrings[13],
        configStrings[7],
        configStrings[0]).joinToString("")
    val JBA_OAUTH_MANUAL_REDIRECT_URI = configStrings[8]
    val JBA_ASSETS_URL_PATH = configStrings[1]
    val JBA_OAUTH_SCOPES = sequenceOf(
        configStrings[4],
        configStrings[6],
        configStrings[3],
        configStrings[10]).toList()

    private fun loadConfigStrings(): Array<String> {
        val buf = Array(14) { "" }
        var start = 0
        // Each blob holds length-prefixed chunks; the first chunk's length is given separately.
        for ((data, firstLength, key) in listOf(Triple("", 5, 80), Triple("", 7, 20))) {
            var idx = 0
            var len = firstLength
            while (true) {
                // start carries across both blobs, so the second blob fills the slots after the
                // first blob's chunks.
                buf[start++] = decode(key, data.substring(idx, idx + len))
                idx += len
                if (idx >= data.length) {
                    break
                }
                // The character after each chunk holds the next chunk's length; code 4 means the
                // next four characters.
                len = data[idx].code
                idx++
            }
        }
        return buf
    }

    private fun decode(key: Int, chunk: String): String {
        val data = chunk.toCharArray()
        if (data.size < 2) {
            // A one-character chunk gets an extra XOR before the shared masking.
            data[0] = (data[0].code xor 0x25).toChar()
        }
        val MASKS = charArrayOf('0', 'i', 'Y', '}', 'k', 'P', '%')
        for (i in data.indices) {
            // The mask cycles every seven positions, so index 8 uses MASKS[1].
            data[i] = (data[i].code xor (key xor MASKS[i % MASKS.size].code)).toChar()
        }
        return String(data).intern()
    }

}
