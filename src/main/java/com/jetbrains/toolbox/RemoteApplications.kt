/*
 * Keeps one merged application feed in a state flow and refreshes it on request. updateRemoteFeed
 * runs under a mutex, downloads every configured feed location inside a download session and
 * publishes their merge. If nothing arrived and nothing has been published yet, it merges the
 * feeds bundled as classpath resources instead. awaitFirstFeedUpdate suspends until the first
 * refresh attempt ends, whether it succeeded or not.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class RemoteApplications(
    private val feedLocationProvider: FeedLocationProvider,
    private val downloader: ApplicationFeedDownloader,
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
) : RemoteApplicationsAccess {
    /**
     * Starts as a result with no items, services, patches or properties, so collectors get a value
     * before the first refresh.
     */
    private val myRemoteFeed = MutableStateFlow(emptyFeed())
    override val remoteFeed: StateFlow<ApplicationFeedDownloaderResult> = myRemoteFeed.asStateFlow()

    private val myFirstUpdate = CompletableDeferred<Unit>()
    /**
     * Serializes refreshes so two concurrent calls cannot interleave their writes to myRemoteFeed.
     */
    private val myUpdateLock = Mutex()

    suspend fun awaitFirstFeedUpdate() {
        myFirstUpdate.await()
    }

    override suspend fun updateRemoteFeed() {
        myUpdateLock.withLock {
            try {
                val feeds = downloadFeeds()
                if (feeds.isNotEmpty()) {
                    myRemoteFeed.value = merge(feeds)
                } else if (myRemoteFeed.value.items.isEmpty()) {
                    // An empty download keeps a feed that was published before; the bundled feeds
                    // only fill in while nothing has been published.
                    val bundled = loadBundledFeeds()
                    if (bundled.isNotEmpty()) myRemoteFeed.value = merge(bundled)
                }
            } finally {
                // Completed in finally, so a failed first refresh still releases
                // awaitFirstFeedUpdate; later complete calls leave the completed deferred
                // unchanged.
                myFirstUpdate.complete(Unit)
            }
        }
    }

    private suspend fun downloadFeeds(): List<ParsedApplicationFeedJSON> {
        val session = downloadManager.createSession()
        val progress = progressManager.createProgress("", ActionProgress.ProgressType.HIDDEN)
        return try {
            withContext(session) {
                // Each location gets its own status and authorization header, and its parsed
                // results are collected in full before the status is checked.
                feedLocationProvider.feeds().flatMap { location ->
                    val status = FeedDownloadStatus()
                    val header = authorizationHeaderFor(location, downloader)
                    val parsed = updateFeedEntry(location, downloader, header, progress, session, status).toList()
                    if (!status.successful) Logger.warn("feed not loaded: ${location.url} $status")
                    parsed.map { it.items }
                }
            }
        } finally {
            // The hidden progress is closed even when a download throws.
            progress.close()
        }
    }

    private fun loadBundledFeeds(): List<ParsedApplicationFeedJSON> =
        feedLocationProvider.feedsFromResources().mapNotNull { name ->
            try {
                // A missing resource yields null and is dropped by mapNotNull; a parse failure is
                // logged and dropped the same way.
                javaClass.classLoader.getResourceAsStream(name)?.use {
                    downloader.applicationFeedJSONLoader.parse(name, it)
                }
            } catch (t: Throwable) {
                Logger.warn(t, "bundled feed not loaded: $name")
                null
            }
        }

    private companion object {
        fun emptyFeed() = ApplicationFeedDownloaderResult(emptyList(), emptyList(), emptyList(), FeedProperties(emptyMap()))

        /**
         * Items are deduplicated by application type and build, keeping the first, so earlier
         * feeds win; for properties later feeds override earlier keys, e.g. {x=1} then {x=2} gives
         * x=2.
         */
        fun merge(feeds: List<ParsedApplicationFeedJSON>): ApplicationFeedDownloaderResult =
            ApplicationFeedDownloaderResult(
                feeds.flatMap { it.feedItems }.distinctBy { it.applicationType to it.build },
                feeds.flatMap { it.services }.distinct(),
                feeds.flatMap { it.patches }.distinct(),
                FeedProperties(feeds.fold(emptyMap()) { all, feed -> all + feed.properties.properties }),
            )
    }
}
