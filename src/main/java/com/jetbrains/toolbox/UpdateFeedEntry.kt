/*
 * Passes every argument to downloader.updateFeed and returns its flow of parsed feeds unchanged,
 * with no other work.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal suspend fun updateFeedEntry(
    location: FeedLocation,
    downloader: ApplicationFeedDownloader,
    authorizationHeader: String?,
    progress: ActionProgress,
    session: DownloadSession,
    status: FeedDownloadStatus,
): Flow<ParsedFeed> {
    return downloader.updateFeed(location, authorizationHeader, progress, session, status)
}
