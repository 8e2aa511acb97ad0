/*
 * Keeps an install history as a list that is loaded from a JSON file at construction and rewritten
 * in full after each added entry. The last entry is taken as the active build, and the rollback
 * target is the latest earlier entry with a lower version. Members that read or change the list
 * synchronize on the instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import java.io.File
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

internal class ApplicationHistoryImpl(private val file: File) : ApplicationHistory {
    private val entries: MutableList<InstallationHistoryEntry> = load()

    override val rollbackItem: RemoteFeedItem?
        @Synchronized get() {
            val active = entries.lastOrNull()?.item ?: return null
            // Walks the history from newest to oldest. For example, builds 1.0, 2.0 and 3.0 with
            // 3.0 last give 2.0; entries with the same build as the active one are skipped.
            return entries.asReversed().firstOrNull { Version(it.item.build) < Version(active.build) }?.item
        }

    /**
     * Returns the disk item matching the newest history entry. Otherwise it falls back to the
     * first disk item under compareByVersion, and first throws if the disk list is empty.
     */
    @Synchronized
    override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem =
        entries.asReversed().firstNotNullOfOrNull { entry -> feedItemsFromDisk.find { it.build == entry.item.build } }
            ?: feedItemsFromDisk.sortedWith(LocalFeedItem.compareByVersion).first()

    override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        val rollback = rollbackItem ?: return null
        return feedItemsFromDisk.find { it.build == rollback.build }
    }

    @Synchronized
    override fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant) {
        // The entry is added in memory before the write, so a failed write is only logged and the
        // list runs ahead of the file.
        entries += InstallationHistoryEntry(action, item.feedItem, timestamp.toString())
        try {
            file.parentFile?.mkdirs()
            file.writeText(historyJson.encodeToString(serializer, entries))
        } catch (t: Throwable) {
            Logger.error(t, "failed to write the history file $file")
        }
    }

    private fun load(): MutableList<InstallationHistoryEntry> {
        if (!file.isFile) return mutableListOf()
        // An unreadable or malformed file starts an empty history instead of failing construction.
        return try {
            historyJson.decodeFromString(serializer, file.readText()).toMutableList()
        } catch (t: Throwable) {
            Logger.warn(t, "failed to read the history file $file")
            mutableListOf()
        }
    }

    private companion object {
        val historyJson = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(InstallationHistoryEntry.serializer())
    }
}
