package com.jetbrains.toolbox.datamodel

/**
 * One of the installed builds of a tool that can be opened, as the tool's card lists them.
 */
data class ToolOpenItem(
    val id: String,
    val isInstalling: Boolean,
    val channelId: String,
    val installDir: String,
    val feedItem: FeedItem
) {
    data class FeedItem(val applicationType: String, val build: String)

    companion object {
        fun fromFeedItem(item: RemoteFeedItem): FeedItem = FeedItem(item.applicationType, item.build)
    }
}
