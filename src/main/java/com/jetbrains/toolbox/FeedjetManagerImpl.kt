/*
 * Handles URIs whose host and path match fixed table values by reading a feed URL from the query,
 * downloading and parsing it, and emitting the single resulting item through a signal when some
 * install handler supports it. Installation happens later, when installFeedjet passes the item to
 * the first handler that supports it. The progress indicator opened for the download is closed in
 * a finally block on every exit after it is created. Log and message texts come from a table that
 * the companion object decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import okhttp3.Request
import org.tinylog.kotlin.Logger

class FeedjetManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader
) : FeedjetManager, ProtocolHandler {

    /**
     * Receives only items that passed every check in handle; listeners get them through the slot
     * returned by getProposeInstallItem.
     */
    private val emitProposeInstallItem = Signal<RemoteFeedItem>()

    override fun canHandle(uri: URI): Boolean {
        // A URI is accepted only if both the host matches and the path starts with the expected
        // prefix.
        if (uri.host != STRINGS[32]) {
            return false
        }
        return uri.path.startsWith(STRINGS[1])
    }

    override suspend fun handle(uri: URI) {
        // A missing query parameter ends handling silently, before any session or progress is
        // created.
        val url = uri.parseQuery()[STRINGS[17]] ?: return
        Logger.info("${STRINGS[20]}$url")
        val downloadSession = downloadManager.createSession()
        val progress = progressManager.createProgress(title = i18n.tr(STRINGS[9]), type = ActionProgress.ProgressType.INFERIOR, true)
        try {
            val response = downloadSession.httpClient.newCall(Request.Builder().get().url(url).build()).await()
            if (!response.isSuccessful) {
                Logger.warn("${STRINGS[27]}$url${STRINGS[10]}${response.message}")
                // A failed response is always logged, but the user notification is skipped when
                // the response message equals one specific table string.
                if (response.message != STRINGS[7]) {
                    notifications.showErrorMessage(i18n.tr(STRINGS[3], response.message))
                }
                return
            }
            Logger.debug("${STRINGS[28]}$url")
            // Any Throwable from parsing is reported to the user and stops handling; a null body
            // gives null instead of an exception, which is handled below.
            val loadedFeedFeed = try {
                response.body?.byteStream()?.use {
                    applicationFeedJSONLoader.parse(url, it)
                }
            } catch (ex: Throwable) {
                Logger.warn("${STRINGS[0]}$url ${ex.message}")
                notifications.showErrorMessage(i18n.tr(STRINGS[26]))
                return
            }
            if (loadedFeedFeed == null) {
                Logger.warn("${STRINGS[35]}$url")
                return
            }
            val itemsCount = loadedFeedFeed.feedItems.size
            Logger.info("${STRINGS[4]}$itemsCount${STRINGS[12]}$url")
            loadedFeedFeed.feedItems.forEach { remoteFeedItem ->
                Logger.debug(remoteFeedItem.presentableFullNameAndVersionAndBuild)
            }
            Logger.debug("${STRINGS[11]}$url")
            // Only a feed with exactly one item is accepted, so an empty feed and one with several
            // items both end here.
            if (itemsCount != 1) {
                Logger.warn(STRINGS[16])
                notifications.showErrorMessage(i18n.tr(STRINGS[33]))
                return
            }
            val feedItem = loadedFeedFeed.feedItems.first()
            // any stops at the first handler that reports support; handle never calls a handler's
            // install method.
            val isAnyHandlerParsed = this@FeedjetManagerImpl.installHandlers.any {
                return@any it.isSupportedFeedjetItem(feedItem)
            }
            if (!isAnyHandlerParsed) {
                Logger.warn("${STRINGS[5]}$feedItem${STRINGS[6]}$url")
                notifications.showErrorMessage(i18n.tr(STRINGS[14]))
                return
            }
            Logger.info("${STRINGS[29]}${feedItem.presentableFullNameAndVersionAndBuild}")
            // Emitting only proposes the item; nothing is installed until installFeedjet is
            // called.
            this.emitProposeInstallItem.invoke(feedItem)
        } finally {
            progress.close()
        }

    }

    override suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info("${STRINGS[2]}$tool")
        // Handlers are tried in list order and only the first supporting one installs; if none
        // supports the item, only the log line happens.
        this.installHandlers.forEach {
            if (it.isSupportedFeedjetItem(tool)) {
                it.installFeedjetItem(tool)
                return
            }
        }
    }

    override fun getProposeInstallItem(): Slot<RemoteFeedItem> = this.emitProposeInstallItem.slot

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            // The table holds 36 entries from two blobs, each decoded with its own first length
            // and key; the second blob starts writing at the count the first one returns.
            val strings = arrayOfNulls<String>(36)
            val count = decodeBlob("", 26, 104, strings, 0)
            decodeBlob("", 20, 44, strings, count)
            strings as Array<String>
        }

        // Each chunk is preceded by a char holding its length, except the first one.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            // Starting at -1 lets the increment at the top of the loop land on 0 for the first
            // chunk and step past the length char for later ones; with a first length of 3, the
            // chunk is 0..3, the length char is at 3 and the next chunk starts at 4.
            var index = -1
            var length = firstLength
            while (true) {
                index++
                target[count++] = decode(key, toChars(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
            }
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Chunks shorter than two chars get an extra xor with 0x2a before the shared decode
            // step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, and each char is xored with key xor mask.
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 107
                    2 -> 101
                    3 -> 123
                    4 -> 66
                    5 -> 43
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
