/*
 * Declares a per-channel settings store in which the feed-item overloads pass item.channel to the
 * channel-based methods, and updateSettings chains a load, an in-place edit and a save.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

interface ChannelSettingsManagerBase {
    suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings?
    suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? = loadChannelSettings(item.channel)

    suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) = saveChannelSettings(item.channel, settings)
    suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?)

    suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) {
        // When nothing is stored, a new ChannelSettings is used, so update never receives null and
        // the result is always saved.
        val settings = loadChannelSettings(channel) ?: ChannelSettings()
        update(settings)
        saveChannelSettings(channel, settings)
    }
}
