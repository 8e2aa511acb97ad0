/*
 * Lets a handler say whether it supports a remote feed item, and install it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

interface RemoteFeedItemInstallHandler {
    fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean

    suspend fun installFeedjetItem(item: RemoteFeedItem)
}
