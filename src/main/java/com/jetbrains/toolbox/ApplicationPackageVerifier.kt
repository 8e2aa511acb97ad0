/*
 * Checks a downloaded package against its remote signature: the file length must equal the
 * expected download size, then each checksum with a supported algorithm must match a freshly
 * computed digest. Log and error texts come from a string table built at load time from
 * length-prefixed chunks, each XOR-decoded with a key and a seven-step position mask.
 * isSameBySignature separately compares two feed items by their checksums.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File
import com.jetbrains.toolbox.util.SHA256
import com.jetbrains.toolbox.util.SHA512
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

object ApplicationPackageVerifier {
    internal fun verify(signature: RemoteSignatureItem, file: File) {
        // The cheap size check runs before hashing the whole file.
        verifyFileSize(signature, file)
        verifyChecksums(signature, file)
    }

    /**
     * Items match when any checksum of one equals any checksum of the other; an item without
     * checksums matches nothing.
     */
    fun isSameBySignature(a: RemoteFeedItem, b: RemoteFeedItem): Boolean {
        for (checksumA in a.checksums) {
            for (checksumB in b.checksums) {
                if ((checksumA == checksumB)) {
                    return true
                }
            }
        }

        return false
    }
}

// String table, decoded from length-prefixed XOR-masked chunks
private val messages: Array<String> = ArrayList<String>().apply {
    decodeChunks("", '/'.code, 118, this)
    decodeChunks("", '\b'.code, 47, this)
}.toTypedArray()

// Each chunk after the first is preceded by a char holding its length
private fun decodeChunks(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var index = 0
    while (true) {
        into.add(decodeChunk(key, data.substring(index, index + length)))
        index += length
        // Reading stops once the index reaches the end of the data, so the last chunk has no
        // trailing length char.
        if (index >= data.length) break
        length = data[index].code
        index++
    }
}

private fun decodeChunk(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    // A one-char chunk gets an extra XOR with 0x2e before the positional mask is applied.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x2e).toChar()
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 8
            1 -> 112
            2 -> 79
            3 -> 8
            4 -> 78
            5 -> 64
            else -> 46
        }
        // The mask for each char is key XOR the value for its position modulo seven, so position 7
        // reuses the value of position 0.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
    if (!file.isFile) errorResult(messages[1] + file)

    FileInputStream(file).use { inputStream ->
        val buffer = ByteArray(1024 * 1024)
        var n: Int
        while (true) {
            n = inputStream.read(buffer)
            if (n <= 0) break
            hashAlgorithm.update(buffer, 0, n)
        }
    }
    val digest = hashAlgorithm.digest()
    return digest.toHex()
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
    val calculatedHash = calcFileHash(file, hashAlgorithm)
    // Case is ignored, so upper- and lower-case hex forms of the same digest both match.
    if (!expectedChecksum.equals(calculatedHash, ignoreCase = true)) {
        errorResult(messages[11] + file + messages[12] + expectedChecksum + messages[9] + calculatedHash )
    }
    Logger.info(messages[3] + file + messages[13] + expectedChecksum + messages[2] + calculatedHash)
}

internal fun verifyChecksums(item: RemoteSignatureItem, file: File) {
    var found = false
    // Checksums with an unknown algorithm are logged and skipped; every supported checksum is
    // verified, and any mismatch fails.
    for (checksum in item.checksums) {
        val digestAlgorithm = when (checksum.alg) {
                messages[10] -> SHA256
                messages[5] -> SHA512
                else -> {
                    null
                }
            }
        if (digestAlgorithm == null) {
            Logger.warn(messages[6] + checksum.alg + messages[7])
            continue
        }
        verifyChecksum(file, digestAlgorithm, checksum.value)
        found = true
    }
    // Fails when no checksum used a supported algorithm, including an empty list, so a file never
    // passes on size alone.
    if (!found) {
        errorResult(messages[0])
    }
}

internal fun verifyFileSize(item: RemoteSignatureItem, file: File) {
    val expectedSize = item.downloadSize
    val actualSize = file.length()
    // Any difference in either direction fails, e.g. an expected 1000 bytes against 999 on disk.
    if (actualSize != expectedSize) {
        errorResult(messages[4] + expectedSize + messages[8] + actualSize)
    }
}
