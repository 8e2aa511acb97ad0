package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UpdateFilter

/**
 * The update filter of an installed channel: the application type, the worst quality that it takes
 * and, when pinned, the major version that it stays on.
 */
class LocalApplicationsFilter private constructor(
    private val applicationType: String,
    private var quality: ApplicationQuality?,
    private var version: ApplicationMajorVersion?,
) {
    constructor(other: LocalApplicationsFilter) : this(other.applicationType, other.quality, other.version)

    /**
     * A build of another application, or of a worse quality, is declined; one of another major
     * version than the pinned one is skipped.
     */
    fun accept(item: RemoteFeedItem): AcceptionLevels {
        if (item.applicationType != applicationType && applicationType !in item.supersededTypes) {
            return AcceptionLevels.DECLINED
        }
        val quality = quality
        if (quality != null && item.quality.order > quality.order) return AcceptionLevels.DECLINED
        val version = version
        if (version != null && item.majorVersion != version) return AcceptionLevels.SKIPPED
        return AcceptionLevels.ACCEPTED
    }

    fun quality(): ApplicationQuality? = quality

    fun majorVersion(): ApplicationMajorVersion? = version

    fun updateQuality(quality: ApplicationQuality) {
        this.quality = quality
    }

    /**
     * Pins the filter to [version], or unpins it when it is pinned to that version already.
     */
    fun toggleVersionFilter(version: ApplicationMajorVersion) {
        this.version = if (this.version == version) null else version
    }

    fun toFilterInSettings(): UpdateFilter =
        UpdateFilter(applicationType, quality ?: ApplicationQuality.default, version)

    fun updateFilterSettingsJSON(settings: ChannelSettings): ChannelSettings =
        settings.copy(filter = toFilterInSettings())

    companion object {
        /**
         * The filter saved in a channel's settings; fails when there is none.
         */
        fun fromSettingsJSON(settings: ChannelSettings?): LocalApplicationsFilter {
            val filter = requireNotNull(settings).filter
            val quality = filter.quality.takeIf { it.isValid() }
            return LocalApplicationsFilter(requireNotNull(filter.applicationType), quality, filter.version)
        }

        /**
         * A filter that takes the builds of the item's application and of at least its quality.
         */
        fun fromFeedItem(item: LocalFeedItem): LocalApplicationsFilter =
            LocalApplicationsFilter(item.applicationType, item.feedItem.quality, null)
    }
}
