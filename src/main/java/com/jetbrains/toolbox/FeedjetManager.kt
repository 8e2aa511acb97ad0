/*
 * Installs a remote feed item and exposes a slot holding an item proposed for installation.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

interface FeedjetManager {
    suspend fun installFeedjet(tool: RemoteFeedItem)

    fun getProposeInstallItem(): Slot<RemoteFeedItem>
}
