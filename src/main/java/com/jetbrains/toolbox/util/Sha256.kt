/*
 * Exposes two top-level digest properties delegated to CloningMessageDigest, whose algorithm names
 * are entries 3 and 0 of a file-private decoded string table. sha256 hashes bytes with SHA256.
 * sha256base64 hashes a string and encodes the result in URL-safe Base64. fingerprint renders
 * bytes as uppercase hex separated by spaces. The mutable fusGroups field ties these functions
 * together: the table builder clears it, sha256base64 may set it, and fingerprint checks it to
 * decide whether to push arrays to Fus.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.fus.Fus
import java.security.MessageDigest
import java.util.Base64

/**
 * Public shared state. It stays null until sha256base64 sees non-null Fus groups and stores a
 * two-slot null array; after that, fingerprint passes a new four-slot null array to Fus for each
 * byte.
 */
var fusGroups: Array<Fus.GroupCollection.FusGroup?>? = null

/**
 * Declared above SHA256 and SHA512 because top-level initializers run in file order, and those
 * delegates read entries 3 and 0 while they initialize.
 */
private val stringTable: Array<String> = buildStringTable()

// Decodes the encoded string table in two passes, each with its own key.
private fun buildStringTable(): Array<String> {
    val table = Array<String>(12) { "" }
    var index = 0
    var encoded: String
    var length: Int
    var chunkLength: Int
    var pos: Int
    var chunk: String
    var key: Int
    var decoded: String
    // Clears the shared field while the table is built; fusGroups is declared above, so it is
    // already initialized at this point.
    fusGroups = null
    encoded = ""
    key = 110
    length = encoded.length
    // The first pass uses key 110 with a first chunk length of 7; later lengths come from the
    // character after each chunk.
    chunkLength = '\u0007'.code
    pos = -1
    while (true) {
        pos++
        chunk = encoded.substring(pos, pos + chunkLength)
        decoded = decodeString(key, toXorChars(chunk))
        table[index++] = decoded
        pos += chunkLength
        if (pos >= length) {
            encoded = ""
            key = 5
            length = encoded.length
            // The second pass restarts at offset 0 with key 5 and a first length of 36 ('$').
            chunkLength = '$'.code
            pos = -1
            while (true) {
                pos++
                chunk = encoded.substring(pos, pos + chunkLength)
                decoded = decodeString(key, toXorChars(chunk))
                table[index++] = decoded
                pos += chunkLength
                if (pos >= length) {
                    return table
                }
                chunkLength = encoded[pos].code
            }
        }
        chunkLength = encoded[pos].code
    }
}

/**
 * Each read calls CloningMessageDigest.getValue and so gets its own digest, built for the name in
 * table entry 3.
 */
val SHA256: MessageDigest by CloningMessageDigest(stringTable[3])

val SHA512: MessageDigest by CloningMessageDigest(stringTable[0])

/**
 * Only a one-character chunk gets the extra xor with 25; longer chunks are returned unchanged.
 */
private fun toXorChars(source: String): CharArray {
    val ca = source.toCharArray()
    if (ca.size < 2) {
        ca[0] = (ca[0].code xor 25).toChar()
    }
    return ca
}

/**
 * Uses the same position-keyed scheme with different constants. With key 110, position 0 uses 110
 * xor 127 = 17.
 */
private fun decodeString(num: Int, ca: CharArray): String {
    var i = 0
    var x: Int
    while (ca.size > i) {
        var c = ca[i]
        when (i % 7) {
            0 -> {
                x = 127
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
            1 -> {
                x = 40
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
            2 -> {
                x = 77
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
            3 -> {
                x = 126
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
            4 -> {
                x = 62
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
            5 -> {
                x = 55
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
            else -> {
                x = 25
                c = (c.code xor (num xor x)).toChar()
                ca[i] = c
                i++
            }
        }
    }
    return String(ca).intern()
}

/**
 * Reads SHA256 again on every call, so each caller hashes with a separate digest.
 */
fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

fun String.sha256base64(): String {
    // Hashes the string's UTF-8 bytes and encodes them with the URL-safe alphabet ('-' and '_')
    // and '=' padding; a 32-byte digest gives 44 characters.
    val encoded = Base64.getUrlEncoder().encodeToString(sha256(this.toByteArray()))
    if (Fus.GroupCollection.FusGroup.getFusGroups() != null) {
        fusGroups = arrayOfNulls(2)
    }
    return encoded
}

fun fingerprint(bytes: ByteArray): String {
    return bytes.joinToString(" ") {
        val groups = fusGroups
        // Masking with 0xFF maps a signed byte such as -1 to 255 before hex conversion, so the
        // bytes [-1, 16] yield "FF 10".
        val s = Integer.toHexString(it.toInt() and 0xFF).uppercase()
        val part = if (s.length == 2) s else "" + s
        // The check runs once per byte, so while fusGroups is set, an n-byte input makes n
        // setFusGroups calls.
        if (groups != null) {
            Fus.GroupCollection.FusGroup.setFusGroups(arrayOfNulls<Fus.GroupCollection.FusGroup>(4))
        }
        part
    }
}
