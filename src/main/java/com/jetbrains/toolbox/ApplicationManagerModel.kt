/*
 * Immutable snapshot of installed and remote application entries, with a derived count of local
 * entries that currently offer a default update.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

data class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocalEntry> = emptyList(),
    val remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList(),
) {
    val defaultUpdatesCount: Int
        get() = localEntries.count { it.getDefaultUpdateItem() != null }
}
