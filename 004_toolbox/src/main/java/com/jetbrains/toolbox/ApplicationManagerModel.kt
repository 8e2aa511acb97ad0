package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

/**
 * The installed and detected tools, each channel an entry, and the tools that the feeds offer.
 */
data class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocalEntry> = emptyList(),
    val remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList(),
) {
    /**
     * How many entries have an update to offer.
     */
    val defaultUpdatesCount: Int
        get() = localEntries.count { it.getDefaultUpdateItem() != null }
}
