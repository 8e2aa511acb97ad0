/*
 * Plain, non-serializable pairing of a root remote feed item with a list of further remote feed
 * items.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelRemoteEntry(
    val rootItem: RemoteFeedItem,
    val remoteItems: List<RemoteFeedItem>
)
