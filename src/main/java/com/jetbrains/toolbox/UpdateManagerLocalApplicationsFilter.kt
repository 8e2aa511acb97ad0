/*
 * Decides whether a newer build of the application itself is offered, using the remote feed and
 * the user's update settings. compute reads both, passes them to selectNextUpdate to pick a
 * candidate, and wraps the result in an UpdateInfo. That UpdateInfo also holds the candidate's
 * compatibility issues, the quality options the user can choose from, and the feed entry for the
 * running build. Log messages come from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger

class UpdateManagerLocalApplicationsFilter(
    private val remotes: RemoteApplicationsAccess,
    private val settings: SettingsManager,
    private val capabilities: Capabilities,
    private val currentVersion: String
) {
    fun compute(): UpdateManagerDecision {
        val items = remotes.remoteFeed.value.items
        val update = settings.settings.value.update
        val item = selectNextUpdate(currentVersion, items, update)

        // This lookup does not depend on the chosen update, so it can be non-null even when
        // nothing newer is offered. It is null when the running build is not in the feed.
        val currentItem = items.firstOrNull { UpdateManagerImpl.isSelf(it.applicationType) && it.build == currentVersion }

        // With no candidate, the compatibility check is skipped and an empty list is used.
        val information = UpdateInfo(item != null, item?.build, item?.whatsNew, false,
            item?.let { capabilities.checkCompatibilityIssues(it) } ?: emptyList(),
            filterOptionsJSON(settings.settings.value, items), currentItem)
        return UpdateManagerDecision(update.installAutomatically, item, information)
    }

    private fun selectNextUpdate(currentVersion: String, feed: List<RemoteFeedItem>, update: UpdateSettings): RemoteFeedItem? {
        val flowMarker = ApplicationManagerImpl.flowMarker()
        // With a marker set, only the first matching item is taken
        val feeds = feed.asSequence().filter { UpdateManagerImpl.isSelf(it.applicationType) }.filter {
            // An item passes only if its quality order is at most the configured one. For example,
            // a filter order of 2 keeps items of order 1 and 2 and drops order 3.
            it.quality.order <= update.filter.quality.order
        }.let { if (flowMarker != null) it.take(1) else it }.toMutableList()

        if (feeds.isEmpty()) {
            Logger.info(strings[5])
            return null
        }

        feeds.sortWith(RemoteFeedItem.compareByVersion)
        // After sorting by compareByVersion, the first element is treated as the latest build.
        val latest = feeds.first()
        // Equal versions also return null, so only a strictly newer build is offered.
        if (Version(latest.build) <= Version(currentVersion)) {
            Logger.info(strings[0] + latest.build + strings[3])
            return null
        }
        Logger.info(strings[7] + latest.build)
        return latest
    }

    /**
     * Collects quality options keyed by order. If two self items share an order, toMap keeps the
     * last one.
     */
    private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
        val defaultQuality = settings.update.filter.quality
        val flowMarker = ApplicationManagerImpl.flowMarker()

        // With a marker set, only the first matching item is taken
        val options =
            feed.asSequence().filter { UpdateManagerImpl.isSelf(it.applicationType) }
                .let { if (flowMarker != null) it.take(1) else it }
                .map { it.qualityOrder() to it.quality }.toMap()
                .toMutableMap()

        // The configured quality is added only when it has a non-zero order, a non-empty name and
        // is not already listed. For example, configured order 3 with feed orders {1, 2} gives
        // options 1, 2, 3.
        if (defaultQuality.order != 0 && defaultQuality.name.isNotEmpty() && defaultQuality.order !in options) {
            options[defaultQuality.order] = defaultQuality
        }
        // toSortedMap lists the options by ascending order.
        return SelfUpdateFilter(options.toSortedMap().values.toList())
    }

    companion object {
        private val x = intArrayOf(103, 80, 8, 34, 34, 124, 4)

        /**
         * The table is filled once when the companion is initialized, and each readSegment call
         * appends entries in sequence.
         */
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(9)
            var count = 0

            // Each segment is a chain of chunks; every chunk after the first is preceded by its length char
            fun readSegment(data: String, firstLength: Int, key: Int) {
                var index = 0
                var length = firstLength
                while (true) {
                    result[count++] = decStr(key, decodeStr(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index++].code
                }
            }

            readSegment("", 47, 13)
            readSegment("", 25, 47)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun decodeStr(_str: String): CharArray {
            val str = _str.toCharArray()
            // A chunk of length one gets an extra xor with 4 before the keyed step.
            if (str.size < 2) str[0] = (str[0].code xor 4).toChar()
            return str
        }

        private fun decStr(n: Int, c: CharArray): String {
            val length = c.size
            for (i in 0 until length) {
                // The key is mixed with x, which repeats every seven characters.
                c[i] = (c[i].code xor (n xor x[i % 7])).toChar()
            }
            return String(c).intern()
        }
    }
}
