/*
 * Holds the user's serializable application settings and derives views and updated copies from
 * them. The projects map drives most of the helpers. favoriteProjects and hiddenProjects read that
 * map, while the mark and set methods return a copy with one entry replaced or added and leave the
 * receiver unchanged. getOrderingIndex ranks an application and channel across the two ordering
 * lists, and the companion holds three Json configurations.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(
    var internal: InternalSettings = InternalSettings(),
    var autostart: Boolean = true,
    var install_location: String? = null,
    @SerialName("channel_rollback_max_history") var channelHistory: Int = 2,
    var ordering: OrderingSettings = OrderingSettings(),
    var projects: Map<String, ProjectSettings> = mapOf(),
    var proxy: ProxySettings = ProxySettings(),
    @SerialName("shell_scripts") var shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    var statistics: StatisticsSettings = StatisticsSettings(),
    var network: NetworkSettings = NetworkSettings(),
    var ui: UISettings = UISettings(),
    var tools: ToolsSettings = ToolsSettings(),
    var update: UpdateSettings = UpdateSettings(),
    @SerialName("jetbrains_account") var jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    var intellijPluginsPort: Int? = null
) {
    /**
     * Paths of the project entries marked favorite; because the result is a set, each path appears
     * once.
     */
    val favoriteProjects: Set<String>
        get() = projects
            .filterValues { it.favorite }
            .map { it.key }
            .toSet()

    // Projects whose hidden timestamp can't be parsed map to Instant.MIN
    val hiddenProjects: Map<String, Instant>
        get() = projects
            .filterValues { it.hidden.isNotEmpty() }
            .mapValues {
                // runCatching also catches Instant.from failing when the parsed fields don't form
                // an instant, so one bad entry never makes the getter throw.
                runCatching { Instant.from(TOOLBOX_FORMATTER.parse(it.value.hidden)) }
                    .getOrElse { Instant.MIN }
            }

    companion object {
        /**
         * Used for reading: ignoreUnknownKeys skips fields this model lacks, and isLenient accepts
         * loosely formatted JSON.
         */
        val parser = Json { encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true; prettyPrint = false }
        /**
         * Omits values equal to their defaults and pretty-prints the output, so a settings file
         * keeps only what differs from the defaults.
         */
        val diskWriter = Json { encodeDefaults = false; ignoreUnknownKeys = true; isLenient = true; prettyPrint = true }
        val stringer = Json { encodeDefaults = false; ignoreUnknownKeys = true; isLenient = true; prettyPrint = false }

        var instance: SelfSettings? = null

        fun flowFlag(): Boolean = false
    }

    /**
     * Returns ApplicationIdAndChannel.Empty both when the path has no settings and when its open
     * item is null.
     */
    fun getDefaultOpenItem(projectPath: String): ApplicationIdAndChannel =
        projects[projectPath]?.open ?: ApplicationIdAndChannel.Empty

    fun getOrderingIndex(applicationId: String, channel: String): Int {
        // Returns the index by applicationId and channel in the local ordering if found,
        // If not, returns the index by applicationId and channel in the manual ordering plus the local ordering size if found,
        // If not, returns the index after both lists.
        this.ordering.local.let {
            // The return inside forEachIndexed leaves getOrderingIndex itself, because the lambda
            // is inlined.
            it.forEachIndexed { i, item -> if (item.applicationId == applicationId && item.channelId == channel) return i }
        }
        this.ordering.manual.let {
            // For example, with 3 local entries, a match at manual index 1 gives 4.
            it.forEachIndexed { i, item ->
                if (item.applicationId == applicationId && item.channelId == channel) return (i + this.ordering.local.size)
            }
        }
        // An unmatched pair sorts after everything else; with 3 local and 2 manual entries it gets
        // 5, and every unmatched pair shares that value.
        return this.ordering.local.size + this.ordering.manual.size
    }

    /**
     * Hiding stamps the current time in TOOLBOX_FORMATTER's format, and unhiding stores an empty
     * string, which hiddenProjects filters out. A path without settings first gets a default
     * ProjectSettings.
     */
    fun markProjectHidden(path: String, hidden: Boolean): SelfSettings =
        this.copy(projects = projects + (path to
                (projects[path] ?: ProjectSettings()).copy(
                    hidden = if (hidden) TOOLBOX_FORMATTER.format(
                        Instant.now()
                    ) else ""
                )))

    fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings =
        this.copy(projects = projects + (path to
                (projects[path] ?: ProjectSettings()).copy(favorite = favorite)))

    /**
     * A null idAndChannel clears the default open item, so getDefaultOpenItem then returns Empty
     * for that path.
     */
    fun setProjectDefaultOpenItem(path: String, idAndChannel: ApplicationIdAndChannel?): SelfSettings =
        this.copy(projects = projects + (path to
                (projects[path] ?: ProjectSettings()).copy(open = idAndChannel)))
}
