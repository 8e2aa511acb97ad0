/*
 * Builds HTTP requests for downloads and turns HTTP responses and I/O exceptions into
 * DownloadResult values. A text table, built once when the file loads, supplies header names and
 * messages by index. Both request building and result mapping read this table, so it must be
 * filled before they run; the top-level property order ensures this. A shared connection pool and
 * a cached thread pool are exposed for callers.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

private val strings: Array<String> = decodeStrings()

// The literals are kept as two packed blocks, each with its own key; every entry after the
// first one of a block is prefixed with its length.
private fun decodeStrings(): Array<String> {
    // There are 23 slots, filled in order across both blocks; the unchecked cast on return relies
    // on every slot being filled.
    val decoded = arrayOfNulls<String>(23)
    var count = 0
    for ((packed, key) in listOf("" to 25, "" to 67)) {
        // The first entry of each block has a fixed length of 13; each later length is read from
        // the character just before that entry.
        var length = 13
        var index = -1
        while (true) {
            // Steps over the length-prefix character, or moves from -1 to 0 on the first pass.
            index++
            decoded[count++] = decodeSegment(key, toSegmentChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) break
            length = packed[index].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun toSegmentChars(segment: String): CharArray {
    val chars = segment.toCharArray()
    if (chars.size < 2) {
        // A single-character segment gets an extra XOR with 0xa before the keyed pass.
        chars[0] = (chars[0].code xor 0xa).toChar()
    }
    return chars
}

private fun decodeSegment(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every 7 positions and is combined with the block key; position 8 uses
        // mask 32, because 8 % 7 = 1.
        val mask = when (i % 7) {
            0 -> 114
            1 -> 32
            2 -> 10
            3 -> 20
            4 -> 74
            5 -> 110
            else -> 10
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Keeps at most 2 idle connections, each for up to 1 minute.
 */
internal val connectionPool = ConnectionPool(2, 1L, TimeUnit.MINUTES)

internal val executorService: ExecutorService = Executors.newCachedThreadPool()

/**
 * Returns the builder rather than a built request, so callers can still change it before build().
 */
internal fun createNewRequest(url: String, authorization: String?): Request.Builder =
    Request.Builder().url(url).header(strings[7], Build.UserAgent).apply {
        // A null authorization adds no extra header.
        authorization?.let {
            addHeader(strings[21], it)
        }
    }

internal fun Response.toDownloadResult(sizeFromHeader: Long? = null): DownloadResult = when (code) {
    in 200..299 -> {
        val newIdeBuild = header(strings[8])
        val versionName = header(strings[20])
        val changeLog = header(strings[12])
        // An explicit sizeFromHeader wins; otherwise the header is parsed as a Long, and a missing
        // or non-numeric value gives 0.
        val totalSize = sizeFromHeader ?: header(strings[10])?.toLongOrNull() ?: 0L
        DownloadResult.Downloaded(supportRanges = null, newIdeBuild, versionName, contentRange = null, changeLog, totalSize)
    }

    304 -> DownloadResult.NotModified

    400 -> {
        Logger.debug(strings[0] + request.url + strings[3])
        Logger.debug(request.headers.toString())
        DownloadResult.Failed(strings[11])
    }

    401 -> DownloadResult.Failed(strings[4])

    403 -> DownloadResult.Failed(strings[16])
    404 -> DownloadResult.Failed("${request.url}${strings[17]}")
    416 -> DownloadResult.Failed(strings[22])
    // 429 and 5xx give NotConnected, not Failed.
    429 -> DownloadResult.NotConnected(strings[13])
    in 500..599 -> DownloadResult.NotConnected(strings[14])

    else -> DownloadResult.Failed("${strings[2]}${code}")
}

internal fun IOException.toDownloadResult(url: String): DownloadResult {
    val rejectReason = when (this) {
        is ConnectException -> "${strings[19]}${url}${strings[9]}${message}"
        is UnknownHostException -> "${strings[18]}${url}${strings[1]}${message}"
        is SocketTimeoutException -> "${strings[15]}${url}${strings[5]}${message}"
        else -> message ?: "${strings[6]}$this"
    }
    return DownloadResult.NotConnected(rejectReason)
}
