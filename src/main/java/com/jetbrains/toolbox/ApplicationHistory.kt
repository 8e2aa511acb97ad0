/*
 * Declares how an application's history picks its active and instant-rollback items from items
 * read from disk, and records actions, stamping each with the current instant unless a timestamp
 * is given.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.time.Instant

public interface ApplicationHistory {
    public val rollbackItem: RemoteFeedItem?

    public fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem

    public fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem?

    public fun addHistoryEntry(
        item: LocalFeedItem,
        action: HistoryAction,
        timestamp: Instant = Instant.now(),
    )
}
