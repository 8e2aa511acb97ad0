/*
 * Returns the header from the location's authenticator token, or null if either is missing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.getToken

internal suspend fun authorizationHeaderFor(
    feedLocation: FeedLocation,
    downloader: ApplicationFeedDownloader
): String? = feedLocation.authenticator?.getToken(downloader.accountManager)?.authorizationHeader
