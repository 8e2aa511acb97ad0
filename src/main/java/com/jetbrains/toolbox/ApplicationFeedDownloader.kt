/*
 * Loads a feed and then, recursively, the feeds it includes, emitting each parsed feed on one
 * flow. A visited set shared across the recursion skips any URL already seen, so include cycles
 * and repeated includes end.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

class ApplicationFeedDownloader(
    val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    val storageManager: StorageManager,
    val accountManager: AccountManager,
) {
    enum class ProcessIncludes { YES, NO }

    fun updateFeed(
        location: FeedLocation,
        authorizationHeader: String?,
        progress: ActionProgress,
        session: DownloadSession,
        status: FeedDownloadStatus,
    ): Flow<ParsedFeed> = updateFeed(location, authorizationHeader, progress, session, status, mutableSetOf())

    private fun updateFeed(
        location: FeedLocation,
        authorizationHeader: String?,
        progress: ActionProgress,
        session: DownloadSession,
        status: FeedDownloadStatus,
        visited: MutableSet<String>,
    ): Flow<ParsedFeed> = channelFlow {
        // add returns false for a URL already in the set. For example, when feed A includes B and
        // B includes A, the second visit to A stops here.
        if (!visited.add(location.url)) return@channelFlow
        // A null result from loadFeed ends this branch without sending anything.
        val (feed, processIncludes) = loadFeed(this, location, session, status, authorizationHeader, this@ApplicationFeedDownloader)
            ?: return@channelFlow
        send(feed)
        if (processIncludes == ProcessIncludes.NO) return@channelFlow
        for (included in feed.items.includedFeeds) {
            // Each included feed gets its own authorization header rather than reusing the
            // parent's.
            val header = authorizationHeaderFor(included, this@ApplicationFeedDownloader)
            updateFeed(included, header, progress, session, status, visited).collect { send(it) }
        }
    }
}
