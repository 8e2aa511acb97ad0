/*
 * Implements the download manager on top of shared settings. It resolves and prunes a download
 * folder, shares one progress per URL among overlapping downloads, and takes the network timeout
 * from settings. Outside macOS, a coroutine started at construction watches settings and
 * force-empties the old install directory's download folder whenever the install directory
 * changes. Sessions and the file downloader are given this manager as their back reference.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

class DownloadManagerImpl(private val settingsManager: SettingsManager, private val certificateManager: CertificateManager) : DownloadManager {
    /**
     * Keyed by URL. An entry stays until its own progress finishes.
     */
    private val downloads = ConcurrentHashMap<String, ActionProgress>()

    init {
        if (!OS.isMac) {
            // Removes the downloads left in the previous install directory whenever it changes
            settingsManager.launch {
                // The scan is seeded with the current install directory and carries the last seen
                // one. For example, with previous "/a" and new "/b", it force-cleans "/a" plus
                // DOWNLOAD_DIR and carries "/b" forward. collect keeps the watch running.
                settingsManager.settings.scan(settingsManager.settings.value.getApplicationInstallDirectory()) { previous, new ->
                    val newCanonicalPath = new.getApplicationInstallDirectory()
                    if (previous != newCanonicalPath) {
                        cleanupDirectory(File(previous) / DOWNLOAD_DIR, true)
                    }
                    newCanonicalPath
                }.collect()
            }
        }
    }

    override fun createSession(): DownloadSession {
        return DownloadSessionImpl(settingsManager, certificateManager, this)
    }

    override val downloadDirectory: File
        get() {
            // The macOS base is the home path plus a table entry. Elsewhere it is the configured
            // install directory, read on every access.
            val currentDefaultPath = if (OS.isMac) {
                File(StandardPaths.home.canonicalPath + strings[3])
            } else {
                File(settingsManager.settings.value.getApplicationInstallDirectory())
            }
            return (currentDefaultPath / DOWNLOAD_DIR).apply {
                // The folder is created whenever it is missing, so callers always get a fresh
                // path.
                if (!exists()) mkdirs()
            }
        }

    private fun cleanupDirectory(dir: File, force: Boolean = false) {
        val now = System.currentTimeMillis()
        val maxAge = settingsManager.settings.value.internal.downloadCacheTTL
        // listFiles gives null for a missing or unreadable folder, and then nothing is deleted.
        // Without force, a file goes once lastModified plus TTL is before now: modified at 5000
        // with a TTL of 1000, it is deleted at 6500.
        dir.listFiles()?.forEach { file ->
            if (force || (file.lastModified() + maxAge < now)) {
                file.deleteRecursively()
            }
        }
    }

    override fun cleanupDownloadDirectory(force: Boolean) {
        cleanupDirectory(downloadDirectory, force)
    }

    override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
        // putIfAbsent returns any earlier progress for this URL, so later callers get the first
        // registration rather than their own.
        val registered = downloads.putIfAbsent(url, progress) ?: progress
        GlobalScope.launch {
            progress.awaitFinish()
            // The two-argument remove clears the entry only if it still maps to this progress, so
            // a duplicate finishing cannot evict the first one.
            downloads.remove(url, progress)
        }
        return registered
    }

    override val networkDownloadTimeout: Duration
        get() {
            val network = settingsManager.settings.value.network
            val timeout = network.timeout
            // A zero or negative setting falls back to ten minutes; 30000 gives 30 seconds.
            return if (timeout > 0) Duration.ofMillis(timeout)
            else DEFAULT_DOWNLOAD_TIMEOUT
        }

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this)

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(7)
            // The second segment is appended after the first, so its entries take the indices that
            // follow.
            readSegment("", 3, 6, result)
            readSegment("", 8, 87, result)
            return result.toTypedArray()
        }

        // Each entry is preceded by a char holding its length; the first length is given
        private fun readSegment(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                // The first entry uses the given length. Each later entry is preceded by a char
                // whose code is its length.
                into += decode(key, packed.substring(start, start + length))
                start += length
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 97
                    1 -> 39
                    2 -> 114
                    3 -> 21
                    4 -> 48
                    5 -> 116
                    else -> 127
                }
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
