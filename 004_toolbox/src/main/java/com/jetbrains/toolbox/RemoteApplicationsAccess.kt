package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * The applications, services and patches that the feeds offer.
 */
interface RemoteApplicationsAccess {
    val remoteFeed: StateFlow<ApplicationFeedDownloaderResult>

    /**
     * Downloads the feeds again and publishes what they hold.
     */
    suspend fun updateRemoteFeed()
}
