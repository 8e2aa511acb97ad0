/*
 * Pairs an action taken on a remote feed item with its timestamp, stored as a string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistoryEntry(val action: HistoryAction,
    val item: RemoteFeedItem,
    val timestamp: String)
