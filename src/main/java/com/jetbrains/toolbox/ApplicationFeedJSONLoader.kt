/*
 * Parses a signed, XZ-compressed JSON application feed into a ParsedApplicationFeedJSON. parse
 * hands the raw stream to the SignatureManager, then decompresses and decodes it inside that
 * callback and rejects any root that is not an object. consumeFeedJson then runs each section
 * loader on its own. The feed, item and patch loaders filter entries by the current OS or
 * capabilities, and pass links through LinkUpdater. JSON keys and log and error text come from two
 * string tables that are built once, when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.LinkUpdater
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.InputStream

class ApplicationFeedJSONLoader(
  private val signatures: SignatureManager,
  private val capabilities: Capabilities,
  private val linkUpdater: LinkUpdater
) {

    /**
     * The whole decode runs inside consumeAndVerify's callback, so the result of parse is whatever
     * that callback returns.
     */
    fun parse(url: String, data: InputStream): ParsedApplicationFeedJSON {
        return signatures.consumeAndVerify(data) { stream ->
            val jsonElement = try {
                // use closes the XZ stream even when decoding fails. Any Throwable from
                // decompression or JSON decoding is logged and then turned into an errorResult.
                XZInputStream(stream).use { xzStream ->
                    jsonx.decodeFromStream<JsonElement>(xzStream)
                }
            } catch (e: Throwable) {
                Logger.debug(e, ParseStrings.decodedStrings[3] + e.message)
                errorResult(ParseStrings.decodedStrings[0] + e.message, e)
            }

            // errorResult does not return normally; its result takes the place of a typed value at
            // the elvis operators below. So past this check the root is known to be an object.
            if (jsonElement !is JsonObject) {
                Logger.debug(ParseStrings.decodedStrings[2] + jsonElement)
                errorResult(ParseStrings.decodedStrings[4])
            }
            val myJson = jsonElement.toObject()
            consumeFeedJson(url, myJson)
        }
    }

    private object ParseStrings {
        // Each blob holds length-prefixed segments; the first segment's length is given separately.
        val decodedStrings: Array<String> = run {
            val strings = arrayOfNulls<String>(5)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 0x16, 31), Triple("", 0x1f, 100))) {
                var length = firstLength
                var start = 0
                while (true) {
                    // A segment starts right after its length char. The walk stops once start
                    // reaches the blob's end.
                    strings[count++] = xor(key, scramble(blob.substring(start, start + length)))
                    start += length
                    if (start >= blob.length) break
                    length = blob[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character segments get this extra XOR, applied before the per-position
            // masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun xor(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions and is combined with the key. For example,
                // key 31 at i=0 uses 31 xor 26 = 5.
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 12
                    2 -> 65
                    3 -> 94
                    4 -> 75
                    5 -> 120
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    private fun consumeFeedJson(url: String, myJson: JsonObject): ParsedApplicationFeedJSON {
        // runCatching keeps one section's failure from stopping the others from being read.
        val feeds = runCatching { loadFeeds(myJson) }
        val remoteFeedItems = runCatching { loadRemoteFeedItems(myJson, capabilities) }
        val services = runCatching { loadServices(myJson) }
        val patches = runCatching { loadRemotePatches(myJson, capabilities) }
        // Properties fall back to an empty map on any failure.
        val properties = runCatching { loadProperties(myJson) }.getOrDefault(emptyMap())

        // Failures from feeds, items and patches are gathered and raised together. A services
        // failure is not in this list; its own exception is rethrown by getOrThrow below.
        listOf(feeds, remoteFeedItems, patches)
            .mapNotNull(Result<*>::exceptionOrNull)
            .takeIf(List<Throwable>::isNotEmpty)
            ?.let { errors -> errorResult(errors) }

        val json = ParsedApplicationFeedJSON(
            myJson[ApplicationFeedJSONLoader.decodedStrings[7]].asString(),
            feeds.getOrThrow(),
            remoteFeedItems.getOrThrow(),
            services.getOrThrow(),
            patches.getOrThrow(),
            FeedProperties(properties)
        )
        // Logs the source URL, the generation time and the size of each section.
        Logger.debug(ApplicationFeedJSONLoader.decodedStrings[2] + url + ApplicationFeedJSONLoader.decodedStrings[8] + json.feedGenerationTime + ApplicationFeedJSONLoader.decodedStrings[9] + json.includedFeeds.size + ApplicationFeedJSONLoader.decodedStrings[25] + json.feedItems.size + ApplicationFeedJSONLoader.decodedStrings[23] + json.services.size + ApplicationFeedJSONLoader.decodedStrings[3] + json.patches.size)
        return json
    }

    private fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
        val feeds = myJson[decodedStrings[0]] ?: return emptyList()
        val array = feeds as? JsonArray ?: errorResult(decodedStrings[15])
        // Entries whose URL is missing or empty are dropped. A non-object entry fails the whole
        // list.
        return array.mapNotNull {
            val feed = it as? JsonObject ?: errorResult(decodedStrings[17])
            feed[decodedStrings[13]]?.asText()?.ifEmpty { null }?.let FeedLocation@ { url ->
                val authenticator = feed[ApplicationFeedJSONLoader.decodedStrings[4]]?.let { jsonx.decodeFromJsonElement<Authenticator>(it) }
                return@FeedLocation linkUpdater.updateIfNeeded(FeedLocation(url, authenticator))
            }
        }
    }

    private fun loadRemoteFeedItems(myJson: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
        // A feed without this key yields no items rather than an error.
        if (!myJson.containsKey(decodedStrings[16])) {
            return emptyList()
        }

        val result = mutableListOf<RemoteFeedItem>()
        val feeds = myJson[decodedStrings[1]] as? JsonArray ?: errorResult(decodedStrings[6])
        for (feed in feeds) {
            val item = feed as? JsonObject ?: errorResult(decodedStrings[20])
            // A missing OS object or field gives an empty target, which matches none of the
            // Windows, Mac or Linux names, so the item is skipped.
            val targetOs = item[decodedStrings[24]]?.let {
                it[decodedStrings[12]]?.asText()
            } ?: ""

            if (!acceptOS(targetOs)) {
                continue
            }

            // Missing requirements are checked as an empty object. Any reported compatibility
            // issue skips the item silently.
            val requiredCapabilities = item[decodedStrings[26]]?.let {
                it[decodedStrings[19]]?.jsonObject
            } ?: JsonObject(emptyMap())

            val compatibilityIssues = capabilities.checkCompatibilityIssues(requiredCapabilities)

            if (compatibilityIssues.isNotEmpty()) {
                continue
            }

            // Links are updated before validation. Invalid items are logged and dropped rather
            // than failing the feed.
            val remoteFeedItem = linkUpdater.updateIfNeeded(jsonx.decodeFromJsonElement<RemoteFeedItem>(item))
            if (!remoteFeedItem.isValid()) {
                Logger.error(ApplicationFeedJSONLoader.decodedStrings[22] + remoteFeedItem)
            } else {
                result += remoteFeedItem
            }
        }
        return result
    }

    private fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
        val patches = myJson[decodedStrings[10]] ?: return emptyList()
        val array = patches as? JsonArray ?: errorResult(decodedStrings[11])
        // Every entry is decoded before filtering, so one entry that is not an object aborts the
        // whole list. The filter then keeps only patches for the current OS that pass isValid.
        return array.map {
            val patch = it as? JsonObject ?: errorResult(decodedStrings[14])
            jsonx.decodeFromJsonElement<RemotePatchItem>(patch)
        }.filter { acceptOS(it.os.name) && it.isValid() }
    }

    private fun loadProperties(myJson: JsonObject): Map<String, String> {
        val properties = myJson[decodedStrings[18]] ?: return emptyMap()
        val map = properties as? JsonObject ?: errorResult(decodedStrings[21])
        // Each value is flattened to text with asText.
        return map.mapValues { it.value.asText() }
    }

    private fun acceptOS(targetOs: String): Boolean {
        // Windows is checked first, then Mac; anything else counts as Linux.
        val current = when {
            OS.isWindows -> RemoteOs.Windows
            OS.isMac -> RemoteOs.Mac
            else -> RemoteOs.Linux
        }
        // Matching ignores case, so "windows" matches on Windows.
        return targetOs.equals(current.name, ignoreCase = true)
    }

    private fun loadServices(myJson: JsonObject): List<ServiceInfo> {
        val services = myJson[decodedStrings[5]] ?: return emptyList()
        // The whole element is decoded as a list, with no OS or capability filtering.
        return jsonx.decodeFromJsonElement<List<ServiceInfo>>(services)
    }

    private companion object {
        // Each blob holds length-prefixed segments; the first segment's length is given separately.
        val decodedStrings: Array<String> = run {
            // The array is sized for every segment across both blobs. The unchecked cast assumes
            // every slot was filled.
            val strings = arrayOfNulls<String>(27)
            var count = 0
            for ((blob, firstLength, key) in listOf(Triple("", 5, 44), Triple("", 9, 31))) {
                var length = firstLength
                var start = 0
                while (true) {
                    strings[count++] = xor(key, scramble(blob.substring(start, start + length)))
                    start += length
                    if (start >= blob.length) break
                    length = blob[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // As in ParseStrings, only single-character segments get this extra XOR.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun xor(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Positions 5 and 6 share the same mask, 58.
                val mask = when (i % 7) {
                    0 -> 90
                    1 -> 111
                    2 -> 54
                    3 -> 63
                    4 -> 44
                    5 -> 58
                    else -> 58
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
