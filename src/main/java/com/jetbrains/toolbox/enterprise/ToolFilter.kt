/*
 * Filters remote feed items by quality rank and build; an item is accepted only when both checks
 * pass.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.serialization.Serializable

@Serializable
data class ToolFilter(val order: Int, val builds: List<String>) {
    fun isAccepted(item: RemoteFeedItem): Boolean {
        // Items whose quality order is at or below this filter's order pass.
        val qualityAccepted = item.qualityOrder() <= order
        // An empty-string entry accepts every build.
        val buildAccepted = builds.contains("") || builds.contains(item.build)
        return qualityAccepted && buildAccepted
    }
}
