package com.jetbrains.toolbox.datamodel

/**
 * A tool of the feed: all its builds, and the one that stands for it.
 */
data class ApplicationManagerModelRemoteEntry(
    val rootItem: RemoteFeedItem,
    val remoteItems: List<RemoteFeedItem>
)
