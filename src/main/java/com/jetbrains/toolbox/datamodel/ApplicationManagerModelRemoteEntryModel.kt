/*
 * Immutable record of one remote feed entry: name, nullable version list, stable item, and install
 * state defaulting to none.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelRemoteEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val isInstalled: Boolean = false,
    val name: String,
    val versions: List<RemoteFeedItem?>,
    val installedBuilds: List<String?> = emptyList(),
    val stable: ToolOpenItem.FeedItem?
)
