/*
 * Plain record of an openable tool: its id, install flag, channel, install directory and a build
 * summary. fromFeedItem keeps only a remote item's application type and build.
 */
package com.jetbrains.toolbox.datamodel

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
