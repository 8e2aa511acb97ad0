/*
 * Caches downloaded resources by source string for the span of a session; starting and ending a
 * session both clear the cache.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class ExternalResourceLoaderImpl(private val downloadManager: DownloadManager) : ExternalResourceLoader {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    override fun startSession() {
        cache.clear()
    }

    override fun endSession() {
        cache.clear()
    }

    override suspend fun load(src: String): ByteArray {
        cache[src]?.let { return it }
        // A cache miss downloads up to 16 MiB in a new session; a failed result throws and is not
        // cached.
        val (result, bytes) = downloadManager.createSession().getAsync(src, MAX_RESOURCE_SIZE)
        if (!result.isSuccessful) throw IOException(result.toString())
        cache[src] = bytes
        return bytes
    }

    private companion object {
        const val MAX_RESOURCE_SIZE = 16L * 1024 * 1024
    }
}
