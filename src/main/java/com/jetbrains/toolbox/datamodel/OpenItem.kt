package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenItem(
    val key: String,
    @SerialName("id") val applicationType: String,
    @SerialName("channel_id") val channelId: String = "",
    @SerialName("is_installed") val installed: Boolean,
    @SerialName("is_detected") val detected: Boolean = false,
    val title: String,
    @SerialName("icon_url") val iconUrl: String,
    val build: String
) : Comparable<OpenItem> {

    companion object {

        /**
         * Builds an installed item from a [LocalFeedItem]; an empty [customName] falls back to the presentable name.
         */
        fun fromFeedItem(baseItem: LocalFeedItem, customName: String): OpenItem {
            return OpenItem(
                key = "${baseItem.feedItem.applicationType}-${baseItem.channel.channelId}",
                applicationType = baseItem.applicationType,
                channelId = baseItem.channelId,
                installed = true,
                detected = baseItem.isDetected,
                title = if (customName.isEmpty()) baseItem.feedItem.presentableFullNameAndVersion else customName,
                iconUrl = baseItem.feedItem.iconUrl,
                build = baseItem.build
            )
        }

        /**
         * Builds a not installed item from a [RemoteFeedItem]; an empty [customName] falls back to the presentable name.
         */
        fun fromFeedItem(baseItem: RemoteFeedItem, customName: String = ""): OpenItem {
            return OpenItem(
                key = "${baseItem.applicationType}-${baseItem.hashCode()}",
                applicationType = baseItem.applicationType,
                installed = false,
                title = if (customName.isEmpty()) baseItem.presentableFullNameAndVersion else customName,
                iconUrl = baseItem.iconUrl,
                build = baseItem.build
            )
        }
    }

    /**
     * Installed items come first. Not installed items are sorted by title; among installed items,
     * detected ones come last and the rest are sorted by title.
     */
    override fun compareTo(other: OpenItem): Int {

        return if (installed != other.installed) {
            if (installed) -1 else 1// installed items are first
        } else if (!installed) {
            title.compareTo(other.title)
        } else if (detected != other.detected) {
            if (detected) +1 else -1 // detected items are always the last ones
        } else {
            title.compareTo(other.title)
        }
    }

    override fun toString(): String {
        return "OpenItem(key='$key', applicationType='$applicationType', channelId='$channelId', installed=$installed, detected=$detected, title='$title', iconUrl='$iconUrl', build='$build"
    }

}
