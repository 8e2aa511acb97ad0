/*
 * Fetches one application feed over HTTP and turns a successful response into a ParsedFeed paired
 * with ProcessIncludes.YES; every failure yields null. loadFeed builds the request, sends it
 * through the session's client, and reads and parses the body with the downloader's JSON loader.
 * IO failures go to reportLoadError, which picks a log message by exception type. Non-success
 * responses are logged, and a 403 can push back preview-feed updates by a day. All header names
 * and log text come from decodedStrings, which is filled once when the file is initialized.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import okhttp3.Request
import org.tinylog.kotlin.Logger

private val decodedStrings: Array<String> = decodeStrings()

// The strings are kept in two packed segments, each decoded with its own key. Every entry is
// preceded by a character holding its length, except the first entry of a segment.
private fun decodeStrings(): Array<String> {
    val box = arrayOfNulls<String>(18)
    var boxIndex = 0
    // Each triple holds the packed text, the length of its first entry and the key for that
    // segment.
    for ((array, firstLength, key) in listOf(Triple("", 9, 40), Triple("", 27, 79))) {
        var length = firstLength
        var index = 0
        while (true) {
            box[boxIndex++] = decodeString(key, prepareChars(array.substring(index, index + length)))
            index += length
            if (index >= array.length) break
            // The length of every later entry is read from a character's code, and index then
            // moves past that character.
            length = array[index].code
            index++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return box as Array<String>
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        // Single-character entries get an extra xor before the shared position mask is applied.
        chars[0] = (chars[0].code xor 0x28).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions and is xored with the key, so the same key
        // decodes characters differently by position.
        val mask = when (i % 7) {
            0 -> 63
            1 -> 82
            2 -> 92
            3 -> 6
            4 -> 75
            5 -> 127
            else -> 40
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

internal suspend fun loadFeed(
    scope: CoroutineScope,
    feedLocation: FeedLocation,
    session: DownloadSession,
    status: FeedDownloadStatus,
    authorizationHeader: String?,
    downloader: ApplicationFeedDownloader
): Pair<ParsedFeed, ApplicationFeedDownloader.ProcessIncludes>? {
    val request = Request.Builder().url(feedLocation.url).header(
        decodedStrings[15],
        Build.UserAgent
    ).apply {
        authorizationHeader?.let { header(decodedStrings[8], it) }
    }.build()

    val response = try {
        session.httpClient.newCall(request).await()
    } catch (e: IOException) {
        // Only IOException is logged through reportLoadError; any other Throwable returns null
        // with no log.
        return reportLoadError(e, request, feedLocation, scope, status)
    } catch (e: Throwable) {
        return null
    }

    // use closes the response on every return path below, including the early null returns.
    response.use {
        if (it.isSuccessful) {
            return try {
                // A missing body returns null without setting status.successful.
                val responseStream = it.body?.let { body -> body.byteStream() } ?: return null
                responseStream.use { stream ->
                    val parsedFeed =
                        downloader.applicationFeedJSONLoader.parse(feedLocation.url, stream)
                    // This runs only after parse returns, so a parse failure leaves
                    // status.successful unchanged.
                    status.successful = true
                    Pair(
                        ParsedFeed(
                            feedLocation.url,
                            it.header(decodedStrings[13])!!,
                            parsedFeed
                        ), ApplicationFeedDownloader.ProcessIncludes.YES
                    )
                }
            } catch (ex: Throwable) {
                Logger.warn(ex, decodedStrings[16] + "${feedLocation.url}" + decodedStrings[2] + "${ex.message}")
                null
            }
        } else {
            // The skip date is set only for a 403 on a location flagged
            // shouldSkipUpdateWhenUnauthorized; other codes are just logged.
            if (it.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
                downloader.storageManager.storage.update { storage ->
                    storage.copy(skipUpdatePreviewFeedUntil = Instant.now().plus(1, ChronoUnit.DAYS).toEpochMilli())
                }
            }
            Logger.warn(decodedStrings[9] + "${feedLocation.url}" + decodedStrings[17] + "${it.message}")
            return null
        }
    }
}

/**
 * Always returns null, typed to match loadFeed so the caller can return its result directly.
 */
private fun reportLoadError(
    e: IOException,
    request: Request,
    feedLocation: FeedLocation,
    scope: CoroutineScope,
    status: FeedDownloadStatus
): Pair<ParsedFeed, ApplicationFeedDownloader.ProcessIncludes>? {
    val message = when (e) {
        is ConnectException -> decodedStrings[7] + "${request.url}" + decodedStrings[0] + "${e.message}"
        is UnknownHostException -> decodedStrings[11] + "${request.url}" + decodedStrings[5] + "${e.message}"
        is SocketTimeoutException -> decodedStrings[14] + "${request.url}" + decodedStrings[1] + "${e.message}"
        else -> e.message ?: decodedStrings[10] + "$scope"
    }
    Logger.warn(decodedStrings[6] + "${feedLocation.url}" + decodedStrings[4] + "${message}")

    // The raw exception message, not the composed one, is compared here.
    if (e.message == decodedStrings[3]) {
        status.suppressError = true
    }
    return null
}
