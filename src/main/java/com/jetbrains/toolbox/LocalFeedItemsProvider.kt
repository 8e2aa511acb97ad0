/*
 * Exposes installed and detected local items, and in-progress installs keyed by channel, as
 * observable state flows.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.flow.StateFlow

interface LocalFeedItemsProvider {
    val localItems: StateFlow<List<LocalFeedItem>>
    val detectedItems: StateFlow<List<LocalFeedItem>>
    val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>>
}
