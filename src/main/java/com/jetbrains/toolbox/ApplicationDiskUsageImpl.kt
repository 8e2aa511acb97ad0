/*
 * Publishes a StateFlow of disk usage with three parts: bytes held by superseded builds, the
 * download cache size, and IDE directories left behind by versions no longer installed. A
 * coroutine started in init recomputes the value whenever the local, detected or remote feed items
 * change. Clearing the cache and removing leftovers also recompute it afterwards. Work runs on the
 * IO dispatcher under a SupervisorJob, so one failing child does not cancel the others.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application.Companion.toApplication
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationDiskUsageImpl(
    private val locals: LocalFeedItemsProvider,
    private val remotes: RemoteApplicationsAccess,
    private val downloadManager: DownloadManager,
) : ApplicationDiskUsage {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    private val myDiskUsage = MutableStateFlow(DiskUsage())
    override val diskUsage: StateFlow<DiskUsage> = myDiskUsage.asStateFlow()

    init {
        launch {
            // merge does not combine values: each emission from any of the three flows reruns a
            // full refresh.
            merge(locals.localItems, locals.detectedItems, remotes.remoteFeed).collectLatest { refresh() }
        }
    }

    override suspend fun clearDownloadCache() {
        downloadManager.cleanupDownloadDirectory(true)
        refresh()
    }

    override suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo> {
        // A directory counts as removed only if it is gone afterwards. Failures are logged and
        // left out, so callers get back only the directories actually deleted.
        val removed = oldConfigDirs.filter { info ->
            try {
                removeDirectoryRecursive(info.directory)
                !info.directory.exists()
            } catch (t: Throwable) {
                Logger.warn(t, "failed to remove ${info.directory}")
                false
            }
        }
        refresh()
        return removed
    }

    private fun refresh() {
        try {
            // If any part throws, the error is logged and the previously published value stays in
            // place.
            myDiskUsage.value = DiskUsage(oldBuildsBytes(), sizeOf(downloadManager.downloadDirectory), leftoverDirectories())
        } catch (t: Throwable) {
            Logger.warn(t, "failed to compute the disk usage")
        }
    }

    /**
     * Items are grouped by channel and sorted with compareByVersion, and the first item in each
     * group is dropped from the sum. For example, three builds in one channel add up the install
     * sizes of two of them.
     */
    private fun oldBuildsBytes(): Long =
        locals.localItems.value.groupBy { it.channel }.values.sumOf { items ->
            items.sortedWith(LocalFeedItem.compareByVersion).drop(1).sumOf { sizeOf(File(it.installDir)) }
        }

    /**
     * Remote items whose application type and major version match no local or detected item report
     * their platform default directories that exist on disk. Duplicates by canonical path are
     * dropped, keeping the first one, and the result is sorted by application.
     */
    private fun leftoverDirectories(): List<LeftoverIDEDirectoryInfo> {
        val installedVersions = (locals.localItems.value + locals.detectedItems.value)
            .map { it.applicationType to it.feedItem.majorVersion }.toSet()
        return remotes.remoteFeed.value.items
            .filter { (it.applicationType to it.majorVersion) !in installedVersions }
            .flatMap { item ->
                val platform = item.intelliJPlatform ?: return@flatMap emptyList()
                platform.defaultDirectories.keys.mapNotNull { platform.getDefaultDirectory(it) }
                    .filter { it.isDirectory }
                    .map { it to item.toApplication() }
            }
            .distinctBy { (directory, _) -> directory.canonicalPath }
            .map { (directory, application) -> LeftoverIDEDirectoryInfo(directory, getDirectoryInfo(directory), application) }
            .sortedWith(compareBy(LeftoverIDEDirectoryInfo.Companion.Application.COMPARATOR) { it.application })
    }

    /**
     * A missing directory counts as zero bytes.
     */
    private fun sizeOf(directory: File): Long =
        if (directory.exists()) getDirectoryInfo(directory).size else 0L
}
