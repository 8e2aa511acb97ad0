/*
 * Converts a Project into an application manager project entry, copying its display data,
 * converting lastModified to epoch milliseconds and choosing a default open item.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

fun Project.fromProject(): ApplicationManagerModelProjectEntry {
    val openItems = openItems().toList()
    val defaultKey = defaultOpenItemKey
    // Prefers the open item whose application and channel match the project's default key.
    // Otherwise it takes the first open item, and with no open items at all the entry gets an
    // empty default key.
    val defaultItem = openItems.firstOrNull { it.applicationType == defaultKey.applicationId && it.channelId == defaultKey.channelId }
        ?: openItems.firstOrNull()
    return ApplicationManagerModelProjectEntry(
        key = fullPath,
        project = ApplicationManagerModelProjectEntry.ProjectJson(
            name = name,
            fullPath = fullPath,
            favorite = favorite,
            displayPath = displayPath,
            lastModified = lastModified.toEpochMilli(),
            vcsInfo = getVcsInfo().toList(),
            lightIconUrl = lightIconUrl,
            darkIconUrl = darkIconUrl,
            type = type
        ),
        openItems = openItems,
        defaultOpenItemKey = defaultItem?.key ?: ""
    )
}
