/*
 * Groups remote feed items, service info entries, remote patch items and feed properties into one
 * value with data-class equality.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ApplicationFeedDownloaderResult(
    val items: List<RemoteFeedItem>,
    val services: List<ServiceInfo>,
    val patchItems: List<RemotePatchItem>,
    val properties: FeedProperties,
)
