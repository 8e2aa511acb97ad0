/*
 * Holds one local tool entry, combining its feed item, paths, channel settings, update candidates
 * and open actions, and derives a display name from these.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ActionProgress

/**
 * As a data class, equality and copy cover every constructor field; only isInstalled (true) and
 * progress (null) have defaults.
 */
data class ApplicationManagerModelLocalEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val isInstalled: Boolean = true,
    val progress: ActionProgress? = null,
    val displayPath: String,
    val fullPath: String,
    val isDetected: Boolean,
    val settingsModel: ToolSettingsModel,
    val shouldDisambiguate: Boolean,
    val canBeUninstalled: Boolean,
    val promoteUninstall: Boolean,
    val settings: ChannelSettings?,
    val channelId: String,
    val installRollback: RemoteFeedItem?,
    val defaultUpdate: RemoteFeedItem?,
    val skippedUpdate: RemoteFeedItem?,
    val downgrade: RemoteFeedItem?,
    val filter: ToolUpdateFilter,
    val openItems: List<ToolOpenItem>,
    val customItems: Map<String, ToolOpenItem>
) {

    // Custom channel name if set, otherwise the feed item's name and version
    val name: String
        get() {
            // Null settings or a null customName both become "", so an empty custom name falls
            // back just like a missing one.
            val s = settings?.customName ?: ""
            return if (s.isEmpty()) {
                feedItem.nameAndVersion
            } else s
        }
}
