/*
 * Wraps, as a function value, a getter that returns an entry's remoteItems.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

private object RemoteItemsGetter : (ApplicationManagerModelRemoteEntry) -> List<RemoteFeedItem> {
    override fun invoke(entry: ApplicationManagerModelRemoteEntry): List<RemoteFeedItem> {
        return entry.remoteItems
    }
}
