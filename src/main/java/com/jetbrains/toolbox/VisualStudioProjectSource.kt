/*
 * Builds a list of recent projects from current-user registry entries on Windows and publishes it
 * through a StateFlow. A coroutine started in init collects the application model, keeps matching
 * local entries in riderFeedItems, and starts a rescan only when that list changes; forcedSearch
 * starts one unconditionally. Each rescan runs on the IO dispatcher under a mutex, so emits never
 * interleave. Each project found gets an open item from its detected feed item, followed by one
 * per riderFeedItems entry. The string constants come from packed blocks that the companion object
 * decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.toISOString
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.internal.toImmutableList
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class VisualStudioProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val localFeed: LocalApplications
) : ProjectSource, CoroutineScope {
    /**
     * Backing flow written only by findProjects; callers get the read-only view.
     */
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects: StateFlow<List<Project>>
        get() = _projects.asStateFlow()

    /**
     * SupervisorJob keeps a failing scan from cancelling the init collector or later scans.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Launched scans take this lock in turn, so each emit publishes one complete list.
     */
    private val myLock = Mutex()

    /**
     * Always replaced with a new immutable list, never mutated in place; every scan reads whatever
     * value is current when it runs.
     */
    internal var riderFeedItems = listOf<ApplicationManagerModelLocalEntry>()

    init {
        launch {
            // collectLatest cancels work on an older model as soon as a newer one arrives.
            modelHolder.model.collectLatest { model: ApplicationManagerModel ->
                val guard = ApplicationManagerImpl.flowGuard()
                val riderItems = ArrayList<ApplicationManagerModelLocalEntry>()
                for (localEntry in model.localEntries) {
                    // Only entries whose applicationType equals entryStrings[1] are kept.
                    if (localEntry.applicationType != entryStrings[1]) {
                        continue
                    }
                    riderItems.add(localEntry)
                    if (guard != null) {
                        break
                    }
                }
                // Comparing first avoids a rescan when the model re-emits entries equal to the
                // current ones.
                if (!riderItems.deepEquals(riderFeedItems)) {
                    riderFeedItems = riderItems.toImmutableList()
                    findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
                }
            }
        }
    }

    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    }

    /**
     * Returns at once; the scan runs in a coroutine launched in this scope.
     */
    internal fun findProjects(reason: ProjectsUpdateReason) {
        Logger.info(strings[2] + reason)
        launch {
            myLock.withLock {
                this@VisualStudioProjectSource._projects.emit(findProjects())
            }
        }
    }

    /**
     * Yields an empty list off Windows; otherwise walks each version subkey under strings[24] and
     * each value under its recent-items subkey.
     */
    private fun findProjects(): List<Project> = buildList {
        val guard = ApplicationManagerImpl.flowGuard()
        if (!OS.isWindows) {
            return@buildList
        }

        // Snapshot taken once per scan; items detected later are seen only by the next scan.
        val vsFeed = localFeed.detectedItems.value

        // Subkey names at or above this version use the strings[28] layout, older ones the
        // strings[29] layout.
        val minVsVersWithLeadingNulByte = Version(strings[31])
        val vsK = strings[24]
        val reg_hive = Win32Integration.RegistryHive.RegistryHive_HKCU
        val vers = Win32Integration.listRegKeys(reg_hive, vsK)
        for (ver in vers) {
            val feedItem = findVsFeedItem(vsFeed, strings[11] + ver)
            if (feedItem == null) {
                Logger.info(strings[30] + ver + strings[14])
                if (guard == null) {
                    continue
                }
            }
            // newer versions keep the recent projects under a different subkey
            val leadingNulByte = minVsVersWithLeadingNulByte <= Version(ver)
            val vsKMru = if (leadingNulByte) {
                vsK + "" + ver + strings[28]
            } else {
                vsK + "" + ver + strings[29]
            }
            val items = Win32Integration.listRegValues(reg_hive, vsKMru)
            for (item in items) {
                var itemVal = Win32Integration.readRegValue(reg_hive, vsKMru, item)
                // Only a match after position 0 truncates the value; a match at 0 or no match
                // keeps it whole.
                val nulIdx = itemVal.indexOf(if (leadingNulByte) "" else strings[7])
                if (nulIdx > 0) {
                    itemVal = itemVal.take(nulIdx)
                }
                // The suffix check ignores case, so upper- and lower-case forms of strings[10]
                // both pass.
                if (!itemVal.endsWith(strings[10], ignoreCase = true)) {
                    Logger.info(strings[25] + item + strings[21] + vsKMru + strings[15])
                    if (guard == null) {
                        continue
                    }
                }

                val vsItemVal0 = itemVal
                itemVal = expandEnvironmentVariables(vsItemVal0)
                // The expansion is logged only when it changed the text.
                if (vsItemVal0 != itemVal) {
                    Logger.info(strings[27] + vsItemVal0 + strings[22] + itemVal)
                }

                val projectFile = File(itemVal)
                // Relative paths are logged and dropped, since they cannot be resolved against a
                // known directory here.
                if (!projectFile.isAbsolute) {
                    Logger.info(strings[16] + itemVal + strings[26] + item + strings[4] + vsKMru + strings[5])
                    if (guard == null) {
                        continue
                    }
                }

                if (!projectFile.exists()) {
                    Logger.info(strings[13] + itemVal + strings[18] + item + strings[4] + vsKMru + strings[0])
                    if (guard == null) {
                        continue
                    }
                }

                // the newest of the project file and its companion files counts as the last access
                var lastModified = projectFile.lastModified()
                // For C:\a\b.sln each candidate is C:\a\b.sln\b plus the suffix; File.lastModified
                // returns 0 for a missing file, so a missing companion never wins.
                for (suffix in listOf(strings[20], strings[6], strings[23])) {
                    val f = File(projectFile.canonicalPath + File.separator + projectFile.nameWithoutExtension + suffix)
                    val fileModified = f.lastModified()
                    if (fileModified <= lastModified) {
                        continue
                    }
                    lastModified = fileModified
                    if (guard != null) {
                        break
                    }
                }
                val projectPath = projectFile.absolutePath
                // Formatted only for the debug log line below.
                val projectTime = Instant.ofEpochMilli(lastModified).toISOString()
                Logger.debug(strings[32] + projectPath + strings[9] + projectTime)

                // The display name is the base name without extension; the absolute path fills
                // both path arguments.
                val product = Project(
                    projectFile.nameWithoutExtension,
                    projectFile.absolutePath,
                    projectFile.absolutePath,
                    Instant.ofEpochMilli(lastModified),
                    ProjectType.Local
                )

                // The detected item gets an empty custom name, unlike the entries below, which use
                // getCustomName.
                val openItem = OpenItem.fromFeedItem(feedItem!!, "")
                product.appendOpenItem(openItem)

                var riderOpenItem: OpenItem
                // Reads riderFeedItems without the lock, so a scan may pair with a list the
                // collector has just replaced.
                for (riderFeedItem in riderFeedItems) {
                    riderOpenItem = OpenItem.fromFeedItem(riderFeedItem.localItem, riderFeedItem.getCustomName())
                    product.appendOpenItem(riderOpenItem)
                    if (guard != null) {
                        break
                    }
                }

                add(product)
                if (guard != null) {
                    return@buildList
                }
            }
        }
    }

    companion object {
        /**
         * Decoded once when the class loads; callers index into it by fixed position.
         */
        private val strings: Array<String> = decodeStrings()

        private val entryStrings: Array<String> = decodeEntryStrings()

        // each packed block holds several pieces; every piece after the first is prefixed by its length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Fills 33 slots from two blocks, each with its own key and first piece length. After
            // each piece, the next character gives the next piece's length. The loop ends when the
            // index passes the block's end.
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            for ((packed, firstLength, key) in listOf(Triple("", 24, 86), Triple("", 4, 96))) {
                var pieceLength = firstLength
                var index = -1
                while (true) {
                    index++
                    decoded[count++] = decryptString(key, toKeyChars(packed.substring(index, index + pieceLength)))
                    index += pieceLength
                    if (index >= packed.length) {
                        break
                    }
                    pieceLength = packed[index].code
                }
            }
            return decoded as Array<String>
        }

        /**
         * A single-character piece gets an extra XOR with 61 before the shared decryption.
         */
        private fun toKeyChars(s: String) = s.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 61).toChar() }

        /**
         * Rewrites the given array in place: each character is XORed with the key XORed with one
         * of seven values chosen by index mod 7. For example, index 8 uses the value for 1, which
         * is 76. The result is interned.
         */
        fun decryptString(i: Int, cs: CharArray): String {
            for (idx in cs.indices) {
                val c = cs[idx]
                cs[idx] = (c.code xor (i xor when (idx % 7) {
                    0 -> 83
                    1 -> 76
                    2 -> 42
                    3 -> 10
                    4 -> 64
                    5 -> 95
                    else -> 61
                })).toChar()
            }
            return cs.concatToString().intern()
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeEntryStrings(): Array<String> {
            // Same scheme as decodeStrings, but with two slots, one block and key 35.
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            var pieceLength = 47
            var index = -1
            while (true) {
                index++
                decoded[count++] = decryptEntryString(35, toEntryKeyChars(packed.substring(index, index + pieceLength)))
                index += pieceLength
                if (index >= packed.length) {
                    break
                }
                pieceLength = packed[index].code
            }
            return decoded as Array<String>
        }

        /**
         * Single-character pieces get an extra XOR with 0x79, mirroring toKeyChars.
         */
        private fun toEntryKeyChars(s: String) = s.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 0x79).toChar() }

        /**
         * Same in-place mod-7 XOR as decryptString, with its own table of seven values.
         */
        private fun decryptEntryString(i: Int, cs: CharArray): String {
            for (idx in cs.indices) {
                val c = cs[idx]
                cs[idx] = (c.code xor (i xor when (idx % 7) {
                    0 -> 70
                    1 -> 102
                    2 -> 57
                    3 -> 26
                    4 -> 71
                    5 -> 36
                    else -> 121
                })).toChar()
            }
            return cs.concatToString().intern()
        }
    }
}
