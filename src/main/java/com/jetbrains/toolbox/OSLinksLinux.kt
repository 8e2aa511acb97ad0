/*
 * Maintains a Linux desktop entry file for each installed feed item, plus its icon, inside an
 * applications directory. The install, change and refresh hooks all go through updateDesktopEntry.
 * That method works out the entry path, writes the icon, checks other entries for a clashing WM
 * class and builds a key/value map. writeDesktopFile then merges this map with any existing file
 * and rewrites it only when something differs, after which icon and application cache helpers are
 * started. Uninstall deletes the entry, and every fixed text comes from tables that decodeTable
 * builds when the companion object initialises.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * applicationsPath is the directory that receives every entry file, and channelSettings is passed
 * straight to OSLinks.
 */
class OSLinksLinux(private val applicationsPath: String, channelSettings: ChannelSettingsManagerBase) :
    OSLinks(channelSettings) {

    init {
        // Create the user applications directory, if it doesn't exist
        val userApplicationsDir = File(applicationsPath)
        // mkdir creates only the last path element, and a thrown error is logged rather than
        // raised, so construction never fails here.
        if (!userApplicationsDir.exists()) {
            try {
                userApplicationsDir.mkdir()
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }

    override val name: String
        get() = stringTable[8]

    /**
     * Install, change and refresh all rebuild the entry, and writeDesktopFile skips the write when
     * nothing changed, so repeated calls cost little.
     */
    override suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress
    ) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        // update the item
        updateDesktopEntry(item)
    }

    /**
     * Removal leaves the entry file in place, and only onApplicationUninstalled deletes it.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // Nothing to do here
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {

        // An item without a command never had an entry written by updateDesktopEntry, so there is
        // nothing to delete.
        if (item.feedItem.`package`.command.isEmpty()) return
        val helperPath = retrieveItemHelperPath(item)
        val desktopEntry = File(helperPath)

        if (desktopEntry.exists()) {
            // A failed delete goes to errorResult with the path appended to a table message.
            if (!desktopEntry.delete()) errorResult("${stringTable[1]}$helperPath")
            updateIconCache()
        }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        updateDesktopEntry(item)
    }

    /**
     * The file name is WM class, then a channel postfix, then a fixed suffix. An id matching the
     * prefix test loses exactly two characters whatever the prefix length, so "ab1" becomes
     * postfix "1".
     */
    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        val tempPostfix = when {
            item.channelId == stringTable[15] -> ""
            item.channelId.startsWith(stringTable[19]) -> item.channelId.drop(2)
            else -> item.channelId 
        }

        val platform = item.feedItem.intelliJPlatform
        // A platform without a WM class uses a table default, while a missing platform uses
        // baseName.
        val startUpWMClass = if (platform != null) platform.startupWMClass ?: stringTable[7] else baseName
        
        val itemHelperPath = File(applicationsPath, "${startUpWMClass}${tempPostfix}${stringTable[0]}").absolutePath
        return itemHelperPath
    }

    //we check any conflicting file for that entry
    private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
        val desktopFilesLocations = DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()
        DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(desktopFilesLocations) { path: String, fields: Map<String, String> ->
            if (path != desktopFilePath) {
                val expectedStartUpWMClass = fields[conflictStringTable[4]]
                if (expectedStartUpWMClass == startUpWMClass) {
                    Logger.warn("${conflictStringTable[7]}${startUpWMClass}${conflictStringTable[1]}${path}")
                    val expectedIcon = fields[conflictStringTable[3]]
                    if (File(expectedIcon ?: "").exists()){
                        Logger.error("${conflictStringTable[0]}${expectedIcon}${conflictStringTable[6]}")
                    }
                }
            }
        }
    }

    private fun updateDesktopEntry(item: LocalFeedItem) {
        val feedItemApi = item.feedItem
        if (feedItemApi.`package`.command.isEmpty()) return
        // This path is both the file written at the end and the one skipped by the conflict scan.
        val helperPath = storeItemHelperPath(item)
        val desktop = File(item.installDir, stringTable[21])
        // A stale file of this table-given name inside installDir is removed, and a failed delete
        // is ignored.
        if (desktop.exists()) desktop.delete()
        val icon = writeIconIfNecessary(feedItemApi, item.channel.channelDirectory)
        val itemDir = File(item.installDir)
        val exec = getPathUnderRootDirectory(itemDir, feedItemApi.`package`.command).absolutePath
        // A custom name wins. Otherwise the presentable name gets the quality name appended unless
        // the channel id matches a table value, so "Foo" with quality RC gives "Foo RC".
        var name = getCustomName(item)
        if (name.isEmpty()) {
            name = item.feedItem.presentableFullName 
            if (item.channelId != stringTable[23]) {
                name += " ${feedItemApi.quality.name}"
            }
        }
        val platform = feedItemApi.intelliJPlatform
        // A missing platform uses a table value here but baseName in getItemHelperPathImpl, so the
        // file name and the WM class field can differ.
        val startUpWMClass =
            if (platform == null) stringTable[20] else platform.startupWMClass ?: stringTable[7]

        checkConflictingDesktopFiles(helperPath, startUpWMClass)

        val jsonData = mapOf(
            stringTable[25] to name,
            stringTable[3] to icon.absolutePath,
            stringTable[4] to startUpWMClass,
            stringTable[16] to feedItemApi.presentableDescription,
            stringTable[27] to "$exec${stringTable[10]}",
            stringTable[24] to stringTable[6],
            stringTable[26] to stringTable[14],
            stringTable[2] to stringTable[9],
            stringTable[18] to stringTable[11]
        ).toMutableMap()

        // Package postfixes are added last, so they replace default fields that share a key.
        feedItemApi.`package`.osLinksPostfixes?.let {
            jsonData.putAll(it.asSequence().map { entry -> entry.key to entry.value.asString() })
        }

        writeDesktopFile(helperPath, jsonData)
    }

    companion object {
        /**
         * A feed icon that cannot be parsed as a data URL yields an empty file under a fixed name,
         * so callers always get a file.
         */
        fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
            val url = DataUrl.fromString(feedItem.iconUrl)
            if (url == null) {
                Logger.warn("${companionStringTable[8]}${feedItem}")
                val generalIconFile = File(directory, companionStringTable[9])
                generalIconFile.writeBytes(ByteArray(0))
                return generalIconFile
            }

            // Media types other than the two listed get no extension.
            val extension = when (url.mediaType) {
                companionStringTable[12] -> companionStringTable[14]
                companionStringTable[15] -> companionStringTable[1]
                else -> ""
            }
            val iconFile = File(directory, "${companionStringTable[5]}${extension}")

            val oldIcon = iconFile.takeIf { it.exists() }?.readBytes()
            val newIcon = url.rawData()
            // A missing old file reads as null, and null != true, so it is written; identical
            // bytes skip the write.
            if (oldIcon?.contentEquals(newIcon) != true) {
                iconFile.writeBytes(newIcon)
            }

            return iconFile
        }

        /**
         * Keys found only in the file are kept, updates replace shared keys, and customizable
         * fields already present in the file are dropped. File {A:1,B:2}, updates {A:1,C:3},
         * customizable {B:9,D:4} gives new key C, so it writes A:1, C:3, B:2, D:4.
         */
        fun writeDesktopFile(
            path: String,
            updatedDotDesktop: Map<String, String>,
            customizableFields: Map<String, String> = emptyMap()
        ) {
            var shouldWriteDesktop = false
            val parsedDotDesktop = mutableMapOf<String, String>()
            val updates = updatedDotDesktop.toMutableMap()
            val customizable = customizableFields.toMutableMap()

            val desktopFile = File(path)
            if (!desktopFile.exists()) shouldWriteDesktop = true

            if (desktopFile.exists()) {
                val existingContent = parseDesktopFile(desktopFile)
                for (key in existingContent.keys) {
                    val fileContentValue = existingContent[key]
                    if (fileContentValue != null) {
                        if (updates.contains(key)) {
                            val newContentValue = updates[key]
                            shouldWriteDesktop = shouldWriteDesktop || fileContentValue != newContentValue
                        } else {
                            // keep the fields that are only in the existing file
                            customizable.remove(key)
                            parsedDotDesktop[key] = fileContentValue
                        }
                    } else {
                        // A null value in the parsed file forces a rewrite.
                        shouldWriteDesktop = true
                    }
                }

                // Keys absent from the file also force a rewrite.
                if (!shouldWriteDesktop) shouldWriteDesktop = updates.keys.any { !existingContent.keys.contains(it) }
            }

            if (shouldWriteDesktop || customizable.isNotEmpty()) {
                // Each line is key directly followed by value with no separator added, placed
                // after a table header. Customizable values go in last, so they override updates
                // for the same key.
                var builder = companionStringTable[7]
                updates.putAll(parsedDotDesktop)
                updates.putAll(customizable)
                updates.forEach { (key, value) ->
                    builder += """
$key$value"""
                }
                desktopFile.writeText(builder)
                // Everyone may read the file, and the owner gets write and execute.
                desktopFile.setReadable(true, false)
                desktopFile.setWritable(true, true)
                desktopFile.setExecutable(true, true)
                updateIconCache()
            }
        }

        // Starts the helper executables, when found, without waiting for them
        fun updateIconCache() {
            // Each helper is looked up on its own, and a missing one only produces a debug log.
            val iconCacheUpdater = StandardPaths.findExecutable(companionStringTable[4])
            iconCacheUpdater?.let {
                Processes.forkProcessNoWait(it, listOf(companionStringTable[16]))
            } ?: Logger.debug(companionStringTable[18])

            val applicationsUpdater = StandardPaths.findExecutable(companionStringTable[19])
            applicationsUpdater?.let { it ->
                Processes.forkProcessNoWait(
                    it,
                    listOf(StandardPaths.applicationsLocationFile.absolutePath)
                )
            } ?: Logger.debug(companionStringTable[11])
        }

        val iconFilename: String
            get() {
                val jbIcon = File(StandardPaths.appLocalDataLocation)
                // The file sits directly under the app's local data directory, with a name from
                // the table.
                return jbIcon.div(companionStringTable[2]).absolutePath
            }

        /**
         * Each char is XORed in place with key xor mask[i % 7], so mask needs seven entries. With
         * key 59 and mask[0] 84, the first char is XORed with 111.
         */
        private fun decodeChars(key: Int, secret: CharArray, mask: IntArray): String {
            var i = 0
            while (i < secret.size) {
                val k = mask[i % 7]
                secret[i] = secret[i].code.xor((key).xor(k)).toChar()
                i++
            }
            return String(secret).intern()
        }


        private fun toCharsForDecoding(text: String, singleCharMask: Int): CharArray {
            val chunk = text.toCharArray()
            // One-character entries get an extra XOR with singleCharMask before decodeChars.
            if (chunk.size < 2) chunk[0] = (chunk[0].code xor singleCharMask).toChar()
            return chunk
        }

        // Each block is given as (encoded text, length of its first entry, key);
        // every further entry of a block is preceded by a char holding its length
        private fun decodeTable(
            size: Int,
            singleCharMask: Int,
            mask: IntArray,
            vararg blocks: Triple<String, Int, Int>
        ): Array<String> {
            val table = Array(size) { "" }
            var count = 0
            for ((block, firstLength, key) in blocks) {
                var index = -1
                var length = firstLength
                while (true) {
                    index++
                    val chars = toCharsForDecoding(block.substring(index, index + length), singleCharMask)
                    table[count++] = decodeChars(key, chars, mask)
                    index += length
                    if (index >= block.length) break
                    length = block[index].code
                }
            }
            return table
        }

        /**
         * Built once when the companion initialises, before any instance exists; the instance code
         * reads its entries by position.
         */
        private val stringTable = decodeTable(
            28, 0x7c, intArrayOf(84, 30, 88, 21, 86, 22, 124),
            Triple("", 8, 59),
            Triple("", 4, 29)
        )

        /**
         * Holds the texts used by the companion's file, icon and cache helpers.
         */
        private val companionStringTable = decodeTable(
            20, 0x34, intArrayOf(114, 50, 86, 39, 66, 7, 52),
            Triple("", 50, 81),
            Triple("", 28, 86)
        )

        /**
         * Holds the log message parts and field keys for the conflict scan.
         */
        private val conflictStringTable = decodeTable(
            8, 0xf, intArrayOf(14, 44, 21, 96, 42, 81, 15),
            Triple("", 10, 5),
            Triple("", 48, 3)
        )
    }
}
