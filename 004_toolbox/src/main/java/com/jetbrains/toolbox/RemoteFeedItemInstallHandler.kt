package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Installs the items of the feeds that a feed link hands over.
 */
interface RemoteFeedItemInstallHandler {
    fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean

    suspend fun installFeedjetItem(item: RemoteFeedItem)
}
