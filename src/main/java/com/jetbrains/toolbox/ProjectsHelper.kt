/*
 * Turns a raw list of projects into the list that is shown, through chainable extension steps on
 * List<Project>: merging entries that share a path, applying default open items, favorites and
 * hidden state, adding dominating application items, and attaching VCS info read from a file
 * inside each project directory. Most steps change the projects in place and return the same list.
 * mergeProjects returns deep copies and removeHidden returns a filtered list. VCS lookups are
 * cached per file path for the life of the object, and all text constants come from a table built
 * once at initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

object ProjectsHelper {

    // Encoded string table, decoded once when the object is initialized
    private val strings: Array<String> = decodeStringTable()

    /**
     * Keyed by absolute file path; a missing file or a failed read is cached as NO_VCS too, so
     * later lookups for that path reuse it.
     */
    private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

    /**
     * On Windows, paths group case-insensitively, so "C:\Work\A" and "c:\work\a" become one merged
     * project.
     */
    private fun getFullPathKey(project: Project): String {
        return if (OS.isWindows) project.fullPath.lowercase() else project.fullPath
    }

    fun List<Project>.mergeProjects(): List<Project> {
        return groupBy { getFullPathKey(it) }
            .mapValues { it.value.toMutableList() }
            .map { (_, projects) ->
                if (projects.size > 1) {
                    // The time order decides which copy becomes the base; the remaining copies are
                    // merged into it in that same order.
                    projects.sortWith { o1, o2 -> Project.compareByTime(o1, o2) }

                    val mergedProject = projects.first().deepCopy()

                    (1 until projects.size).forEach { index ->
                        mergedProject.merge(projects[index])
                    }

                    // Picked after all merges so that items from every duplicate are considered;
                    // if none is installed, the base copy's key stays.
                    val defaultOpenItem = mergedProject.openItems().firstOrNull { openItem -> openItem.installed }
                    if (defaultOpenItem != null) {
                        mergedProject.defaultOpenItemKey =
                            ApplicationIdAndChannel(defaultOpenItem.applicationType, defaultOpenItem.channelId)
                    }

                    mergedProject.sortOpenItems()
                    mergedProject
                } else {
                    // Single entries are copied as well, so the result never shares Project
                    // objects with the input list.
                    projects.first().deepCopy()
                }
            }
    }

    fun List<Project>.setDefaultOpenItems(settings: SelfSettings): List<Project> {
        forEach { project ->
            val defaultOpenItem = settings.getDefaultOpenItem(project.fullPath)
            // An empty setting leaves the current key in place, such as the one picked during
            // merging.
            if (!defaultOpenItem.isEmpty()) {
                project.defaultOpenItemKey = defaultOpenItem
            }
        }
        return this
    }

    fun List<Project>.updateHidden(
        hidden: Map<String, Instant>,
        settingsManager: SettingsManager
    ): List<Project> {
        forEach { project ->
            val fullPath = project.fullPath
            val hiddenAt = hidden[fullPath]

            // A project modified after it was hidden is unhidden in settings; this step does not
            // filter it out of the list.
            if (hiddenAt != null && hiddenAt < project.lastModified) {
                settingsManager.settings.update { prev ->
                    prev.markProjectHidden(fullPath, false)
                }
            }
        }
        return this
    }

    fun List<Project>.setupFavorites(favorites: Set<String>): List<Project> {
        forEach { project ->
            project.favorite = favorites.contains(project.fullPath)
        }
        return this
    }

    fun List<Project>.removeHidden(hidden: Map<String, Instant>): List<Project> {
        return filter { project ->
            val hiddenAt = hidden[project.fullPath] ?: Instant.MIN
            hiddenAt < project.lastModified
        }
    }

    fun List<Project>.addDominates(
        localItems: List<ApplicationManagerModelLocalEntry>
    ): List<Project> {
        val dominatingMap = mutableMapOf<String, List<ApplicationManagerModelLocalEntry>>()

        filter { it.openItems().isNotEmpty() }.forEach { project ->
            val applicationType = project.openItems()[0].applicationType

            // The first result stored for an application type is the one used for every later
            // project of that type.
            dominatingMap.putIfAbsent(
                applicationType,
                ApplicationManagerImpl.findDominatingActivationItem(localItems, applicationType)
            )

            val openItems = project.openItems()
            val dominatingItems = dominatingMap[applicationType] ?: return@forEach

            dominatingItems.forEach { dominatingEntry ->
                val openItem = OpenItem.fromFeedItem(dominatingEntry.localItem, dominatingEntry.getCustomName())
                // An item counts as present when its build and application type match; the channel
                // is not compared.
                val isPresent = openItems.any {
                    it.build == openItem.build && it.applicationType == openItem.applicationType
                }
                if (!isPresent) {
                    project.appendOpenItem(openItem)
                }
            }
        }

        return this
    }

    fun List<Project>.addExistingGitVcs(): List<Project> {
        forEach { project ->
            val vcsInfo = getExistingGitVcs(project)
            if (vcsInfo != VcsInfo.NO_VCS) {
                project.addVcsItem(vcsInfo)
            }
        }
        return this
    }

    private fun getExistingGitVcs(project: Project): VcsInfo {
        // The path is two fixed table entries joined under the project directory with the /
        // operator.
        val gitConfigFile = File(project.fullPath) / strings[11] / strings[5]
        return vcsInfoCache.computeIfAbsent(gitConfigFile.absolutePath) {
            try {
                if (gitConfigFile.exists()) {
                    var createPrevLine = false
                    for (line in gitConfigFile.readLines()) {
                        // A line whose trimmed text starts with this table entry marks the start
                        // of the lines that are checked below.
                        if (line.trimIndent().startsWith(strings[20])) {
                            createPrevLine = true
                            continue
                        }
                        if (createPrevLine) {
                            if (line.startsWith("") && !line.startsWith(strings[18])) {
                                createPrevLine = false
                            }
                            // Splits on a table pattern and drops empty pieces; when the first
                            // piece equals a fixed key, the second piece becomes the VCS value.
                            val split = line.split(strings[16].toRegex()).filter { it.isNotEmpty() }
                            if (split.size > 1 && split[0] == strings[22]) {
                                return@computeIfAbsent VcsInfo(split[1])
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                val fullPath = project.fullPath
                Logger.info(e, strings[0] + fullPath + strings[2] + e.message)
            }
            VcsInfo.NO_VCS
        }
    }

    /**
     * Entries from the first blob come first, then those from the second, so the indices used
     * above depend on this order.
     */
    private fun decodeStringTable(): Array<String> {
        val decoded = ArrayList<String>(23)
        decodeBlob("", '$'.code, 78, decoded)
        decodeBlob("", '\u000f'.code, 13, decoded)
        return decoded.toTypedArray()
    }

    // Each blob holds length-prefixed chunks; the first chunk's length is given separately
    private fun decodeBlob(blob: String, firstChunkLength: Int, key: Int, into: MutableList<String>) {
        var chunkLength = firstChunkLength
        var offset = 0
        while (true) {
            into.add(decodeChunk(key, prepareChunk(blob.substring(offset, offset + chunkLength))))
            offset += chunkLength
            if (offset >= blob.length) break
            chunkLength = blob[offset].code
            offset++
        }
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A chunk of one char gets an extra XOR with 0x64 before the common step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x64).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions; for example, index 9 gives 9 % 7 = 2, so mask
            // 100 is used, and the char is XORed with key xor 100.
            val mask = when (index % 7) {
                0 -> 98
                1 -> 95
                2 -> 100
                3 -> 39
                4 -> 83
                5 -> 76
                else -> 100
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
