package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides insights into the Toolbox and installed IDE tools Disk Usage
 */
interface ApplicationDiskUsage: CoroutineScope {

    /**
     * Gets the Application Disk Usage States.
     */
    val diskUsage: StateFlow<DiskUsage>

    /**
     * Removes Toolbox user application Download cache data.
     */
    suspend fun clearDownloadCache()

    /**
     * Removes Old Configuration directories of Tools Installed using Toolbox
     * @param oldConfigDirs The list of Old Configuration directories to remove
     */
    suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
