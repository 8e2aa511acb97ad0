/*
 * Holds one application feed's parsed contents as a data class with read-only properties, compared
 * and copied by value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

/**
 * includedFeeds holds further feed locations listed next to this feed's own items, services and
 * patches.
 */
data class ParsedApplicationFeedJSON(
    val feedGenerationTime: String,
    val includedFeeds: List<FeedLocation>,
    val feedItems: List<RemoteFeedItem>,
    val services: List<ServiceInfo>,
    val patches: List<RemotePatchItem>,
    val properties: FeedProperties,
    )
