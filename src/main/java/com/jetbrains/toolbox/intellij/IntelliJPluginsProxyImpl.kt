/*
 * Runs a local HTTP proxy in front of authenticated IntelliJ plugin repositories and hands out
 * local plugin URLs for installed feed items. At construction a coroutine watches the local items
 * and registers a proxy handler for each one that carries an authenticated plugins URL. Handlers
 * are cached by application type, channel and build, so later resolve calls get the same instance
 * back. Each handler's header callback fetches an account token on demand, and the port chosen by
 * the server is written back into the settings.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo
import com.jetbrains.toolbox.download.getTokenOrThrow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collectLatest
import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(
    private val localApplications: LocalApplications,
    private val accountManager: AccountManager,
    private val settings: SettingsManagerImpl
) : IntelliJPluginsProxy {

    /**
     * The local http server that proxies the plugin repositories; the port it ends up on is stored in the settings
     */
    private val httpServer = PluginsProxy(settings.settings.value.intellijPluginsPort) { key, value ->
        val flow = settings.settings
        // Compare-and-set loop: retry on a fresh copy until no concurrent settings update has
        // slipped in between the read and the write, so other settings fields are never
        // overwritten.
        while (true) {
            val prevValue = flow.value
            val newValue = prevValue.copy(intellijPluginsPort = value)
            if (flow.compareAndSet(prevValue, newValue)) {
                break
            }
        }
    }

    /**
     * The cache of the proxied feed items, keyed by application type, channel and build
     */
    private val itemToPluginsUrl = mutableMapOf<String, ProxyFeedInfoImpl>()

    init {
        localApplications.launch {
            // collectLatest cancels an unfinished pass when a new list arrives, and each pass
            // re-reads the current value.
            localApplications.localItems.collectLatest {
                updatePendingHttpServers(localApplications.localItems.value)
            }
        }
    }

    /**
     * Pairs the local plugins URL with the handler serving it and the repository info it came
     * from.
     */
    private class ProxyFeedInfoImpl(
        override val localPluginsUrl: String,
        private val context: PluginsProxy.Handler,
        override val feedItem: IntelliJAuthenticatedPluginsRepoInfo
    ) : IntelliJPluginsProxyInfo {
        override fun toString(): String {
            return STRINGS[2] + context + ""
        }

        private companion object {
            private val STRINGS: Array<String> = decodeStrings(
                listOf(Triple("", 7, 55), Triple("", 14, 4)),
                0x75,
                intArrayOf(75, 96, 115, 111, 66, 112, 117)
            )
        }
    }

    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? {
        return registerItemOrGet(item)
    }

    private fun updatePendingHttpServers(localItems: List<LocalFeedItem>) {
        // Items without an authenticated plugins URL are dropped here; registerItemOrGet would
        // return null for them anyway.
        localItems
            .mapNotNull { item -> item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl?.let { item to it } }
            .forEach { (item, _) ->
                registerItemOrGet(item)
            }
    }

    private fun registerItemOrGet(item: LocalFeedItem): ProxyFeedInfoImpl? {
        val authenticatedInfo = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return null
        val key = "${item.channel.applicationType}${item.channel.channelId}${item.build}"
        // The lock lets the init coroutine and resolveLocalPlugins share the map, and
        // computeIfAbsent registers a handler only the first time a key is seen.
        val cached = synchronized(itemToPluginsUrl) {
            itemToPluginsUrl.computeIfAbsent(key) {
                // The header lambda is not suspending, so the token is fetched by blocking the
                // calling thread; it yields null when the repository has no auth.
                val handler = httpServer.resisterHandler(key, authenticatedInfo.baseUrl) {
                    authenticatedInfo.auth?.let {
                        runBlocking { it.getTokenOrThrow(accountManager).authorizationHeader }
                    }
                }
                ProxyFeedInfoImpl(
                    localPluginsUrl = handler.makeRelativeUrl(authenticatedInfo.pluginsXmlRelativePath),
                    context = handler,
                    feedItem = authenticatedInfo
                )
            }
        }
        // Logs on every call, including cache hits.
        Logger.info(STRINGS[3] + cached)
        return cached
    }

    private companion object {
        private val STRINGS: Array<String> = decodeStrings(
            listOf(Triple("", 14, 107), Triple("", 8, 88)),
            0x48,
            intArrayOf(31, 8, 28, 126, 87, 47, 72)
        )
    }

}

/**
 * Decodes an encoded string table. Each segment is a packed string of chunks; the first chunk's length is given
 * with the segment, the length of every following chunk is the char stored right before it.
 */
private fun decodeStrings(segments: List<Triple<String, Int, Int>>, mask: Int, keys: IntArray): Array<String> {
    val out = ArrayList<String>()
    for ((packed, firstLength, key) in segments) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out += decodeChunk(packed.substring(index, index + length), key, mask, keys)
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
    }
    return out.toTypedArray()
}

private fun decodeChunk(chunk: String, key: Int, mask: Int, keys: IntArray): String {
    val chars = chunk.toCharArray()
    // One-char chunks are XORed with the mask before the regular key pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
    }
    for (i in chars.indices) {
        // The key array is indexed modulo 7, so it needs at least seven entries.
        chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
    }
    return String(chars).intern()
}
