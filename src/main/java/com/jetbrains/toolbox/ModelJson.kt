/*
 * Pairs a remote application entry with a matching local entry drawn from three local lists. The
 * build must appear in the remote entry's installed builds; only then are the lists searched in a
 * fixed order, and the first non-empty result is narrowed to one entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

data class ModelJson(
    val local: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val auto: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val manual: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val remote: List<ApplicationManagerModelRemoteEntryModel> = emptyList(),
) {
    /**
     * The build defaults to the feed item's build, but any other build can be passed to look up a
     * different installed build.
     */
    fun matchLocalEntry(
        remoteEntry: ApplicationManagerModelRemoteEntryModel,
        build: String = remoteEntry.feedItem.build,
    ): ApplicationManagerModelLocalEntryModel? {
        // Prefer local entries, then auto, then manual ones for the installed build
        val matching = when {
            // If the build is missing from installedBuilds, this yields an empty list, so no list
            // is searched and the method returns null.
            build !in remoteEntry.installedBuilds -> emptyList()
            else -> local.filterByBuild(build, remoteEntry.feedItem.applicationType)
                .ifEmpty { auto.filterByBuild(build, remoteEntry.feedItem.applicationType) }
                .ifEmpty { manual.filterByBuild(build, remoteEntry.feedItem.applicationType) }
        }

        // An entry with progress in flight wins, otherwise the last match
        return matching
            .run { firstOrNull { it.progress != null } ?: lastOrNull() }
    }
}
