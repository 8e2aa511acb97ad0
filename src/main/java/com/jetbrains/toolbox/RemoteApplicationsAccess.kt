/*
 * Exposes the current remote application feed as a state flow, with a suspend call that refreshes
 * it.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface RemoteApplicationsAccess {
    val remoteFeed: StateFlow<ApplicationFeedDownloaderResult>

    suspend fun updateRemoteFeed()
}
