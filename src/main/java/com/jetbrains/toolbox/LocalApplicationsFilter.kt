/*
 * Decides whether a remote feed item belongs to one tool's update channel by application type, a
 * quality limit and an optional major version, and converts that choice to and from channel
 * settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UpdateFilter

class LocalApplicationsFilter private constructor(
    private val applicationType: String,
    private var quality: ApplicationQuality?,
    private var version: ApplicationMajorVersion?,
) {
    /**
     * Copy constructor; the copy's quality and version then change independently of the source.
     */
    constructor(other: LocalApplicationsFilter) : this(other.applicationType, other.quality, other.version)

    /**
     * A type mismatch (unless the item lists this type as superseded) or a quality order above the
     * limit gives DECLINED, while a different major version gives only SKIPPED. Example: limit
     * order 1 and item order 2 give DECLINED; a null limit accepts any quality.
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

    fun toggleVersionFilter(version: ApplicationMajorVersion) {
        // Choosing the active version again clears the version filter; any other version replaces
        // it.
        this.version = if (this.version == version) null else version
    }

    /**
     * A missing quality is stored as ApplicationQuality.default.
     */
    fun toFilterInSettings(): UpdateFilter =
        UpdateFilter(applicationType, quality ?: ApplicationQuality.default, version)

    fun updateFilterSettingsJSON(settings: ChannelSettings): ChannelSettings =
        settings.copy(filter = toFilterInSettings())

    companion object {
        // requireNotNull throws IllegalArgumentException when settings or the filter's
        // applicationType is null; a quality failing isValid becomes null, meaning no quality
        // limit.
        fun fromSettingsJSON(settings: ChannelSettings?): LocalApplicationsFilter {
            val filter = requireNotNull(settings).filter
            val quality = filter.quality.takeIf { it.isValid() }
            return LocalApplicationsFilter(requireNotNull(filter.applicationType), quality, filter.version)
        }

        fun fromFeedItem(item: LocalFeedItem): LocalApplicationsFilter =
            LocalApplicationsFilter(item.applicationType, item.feedItem.quality, null)
    }
}
