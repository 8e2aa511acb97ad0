package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Installs tools from feed links.
 */
interface FeedjetManager {
    suspend fun installFeedjet(tool: RemoteFeedItem)

    fun getProposeInstallItem(): Slot<RemoteFeedItem>
}
